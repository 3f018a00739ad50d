/*
 * Shows the device's pictures on two tabs of a ViewPager linked to a TabLayout, each tab a
 * PictureFragment made with mode 1 or 2. getAllPicSections groups every image the MediaStore
 * lists, and getAlbumPicSections groups the pictures in the camera folder; both pass their list
 * through PictureUtils.pickGroup. A PictureAdapter handed in through setmAdapter is shared with a
 * FileViewInteractionHub, which holds the edit state. The left toolbar menu turns edit mode on,
 * and leaving a tab or pressing Back turns it off. init must run before setmAdapter, because
 * setmAdapter calls the hub that init creates.
 */
package com.file.fileManage.ui;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.file.fileManage.adapter.CommonPagerAdapter;
import com.file.fileManage.adapter.PictureAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.OnMenuClickedListener;
import com.file.fileManage.fileHelper.FileCategoryHelper;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.fileHelper.FileViewInteractionHub;
import com.file.fileManage.fragment.PictureFragment;
import com.file.fileManage.utils.PictureUtils;
import com.file.fileManage.utils.ScreenUtils;
import com.file.fileManage.weight.SimpleToolbar;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PictureActivity extends BaseActivity implements View.OnClickListener, OnMenuClickedListener, TabLayout.OnTabSelectedListener {

    TabLayout tabLayout;
    ViewPager viewPager;
    SimpleToolbar toolbar;
    View editTitleView;
    TextView btnCheckAll;
    TextView tvPickCount;
    View editMenuView;

    View rootView;

    /**
     * Set only through setmAdapter; onClick calls it when the menu button is pressed, so that
     * button relies on setmAdapter having run first.
     */
    private PictureAdapter mAdapter;
    /**
     * Created in init with this activity as both arguments; onClick, onTabUnselected and onKeyDown
     * all read or change the edit state it keeps.
     */
    private FileViewInteractionHub fileViewInteractionHub;

    @Override
    public int getLayoutID() {
        return R.layout.activity_picture;
    }

    @Override
    public void init() {
        adControl = new ADControl();
        rootView = findViewById(R.id.rootView);
        toolbar = findViewById(R.id.toolBar);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        setupTool();
        // Index 0 holds the all-pictures title and index 1 the album title, matching the fragments
        // made with 1 and 2 below.
        ArrayList<String> strings = new ArrayList<>();
        strings.add("所有图片");
        strings.add("相册");
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(PictureFragment.newInstance(1));
        fragments.add(PictureFragment.newInstance(2));
        CommonPagerAdapter commonPagerAdapter = new CommonPagerAdapter(getSupportFragmentManager(), strings, fragments);
        viewPager.setAdapter(commonPagerAdapter);
        // The tabs are built from the pager's adapter here, so reflex and the tab listener are
        // attached only after this call.
        tabLayout.setupWithViewPager(viewPager);
        reflex(tabLayout);
        // Must exist before a fragment calls setmAdapter, which forwards the adapter to it.
        fileViewInteractionHub = new FileViewInteractionHub(this,this);
        tabLayout.addOnTabSelectedListener(this);
    }

    /**
     * 设置 TabLayout indicator 的宽度
     * @param tabs
     */
    public void reflex(final TabLayout tabs) {
        //了解源码得知 线的宽度是根据 tabView的宽度来设置的
        tabs.post(new Runnable() {
            @Override
            public void run() {
                // Posted so that it runs after the TabLayout has been laid out. Its first child is
                // taken as the strip holding one view per tab, and each tab view's private field
                // named textView is read by reflection. A missing field or an access failure is
                // only logged; tabs changed before the failure keep their new size.
                try {
                    //拿到tabLayout的mTabStrip属性
                    LinearLayout mTabStrip = (LinearLayout) tabs.getChildAt(0);

                    // Ten dp in pixels, used as each tab's left and right margin.
                    int dp10 = (int) ScreenUtils.dip2px(10);

                    for (int j = 0; j < mTabStrip.getChildCount(); j++) {
                        View tabView = mTabStrip.getChildAt(j);

                        //拿到tabView的mTextView属性  tab的字数不固定一定用反射取mTextView
                        Field mTextViewField = tabView.getClass().getDeclaredField("textView");
                        mTextViewField.setAccessible(true);

                        TextView mTextView = (TextView) mTextViewField.get(tabView);

                        tabView.setPadding(0, 0, 0, 0);

                        //字多宽线就多宽，所以测量mTextView的宽度
                        int width = mTextView.getWidth();
                        // The width is 0 when the text view has not been laid out yet; measure(0,
                        // 0) passes UNSPECIFIED specs, so the measured width is the text's natural
                        // width.
                        if (width == 0) {
                            mTextView.measure(0, 0);
                            width = mTextView.getMeasuredWidth();
                        }

                        //设置tab左右间距
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                        // The tab takes exactly the text width and the indicator follows the tab,
                        // so a 120 px label gives a 120 px tab with dp10 on each side.
                        params.width = width;
                        params.leftMargin = dp10;
                        params.rightMargin = dp10;
                        tabView.setLayoutParams(params);

                        tabView.invalidate();
                    }

                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void setupTool() {
        // Both the back button and the left menu report to onClick.
        toolbar.setMainTitle("图片");
        toolbar.setBackClickListener(this);
        toolbar.setMenuLeft(0,this);
        setSupportActionBar(toolbar);
    }

    /**
     * Returns null only when no content URI is available, otherwise a list that may be empty.
     */
    public List<FileInfo> getPic(){
        List<FileInfo> fileInfos = new ArrayList<FileInfo>();
        // Queries the external volume's image table; since no sort order is passed, rows come in
        // the provider's default order.
        Uri imagesUri = MediaStore.Images.Media.getContentUri("external");
        if(imagesUri==null){
            return null;
        }

        // Only the DATA column, at index 1, is read later; each FileInfo is rebuilt from that
        // path, not from the id, size or date columns.
        Cursor cursor = getContentResolver().query(imagesUri, new String[] { "_id", MediaStore.Images.ImageColumns.DATA, "_size",
                MediaStore.Images.ImageColumns.DATE_MODIFIED }, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                FileInfo  fileInfo = getFileInfo(cursor);
                // A row whose path yields no FileInfo is skipped.
                if (null != fileInfo) {
                    fileInfos.add(fileInfo);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return fileInfos;
    }

    /**
     * Reads the path in column 1 of the current row. It returns null for a null cursor or one with
     * no rows.
     */
    private FileInfo getFileInfo(Cursor cursor) {
        FileInfo mImageFileInfo = null;
        if (cursor != null && cursor.getCount() != 0) {
            String filePathStr = cursor.getString(1);
            mImageFileInfo = FileUtil.GetFileInfo(filePathStr);
        }
        return mImageFileInfo;
    }

    /**
     * Looks only one level deep in DCIM/Camera under the storage root. It returns null when that
     * folder is missing, an empty list when it cannot be listed, and otherwise the entries that
     * pass FileUtil's normal-file and show filters and fall into the Picture category.
     */
    public List<FileInfo> getCameraPic(){
        List<FileInfo> fileInfos = new ArrayList<FileInfo>();
        String sdDirectory = FileUtil.getSdDirectory();
        File file = new File(sdDirectory+"/DCIM/Camera");
        if(!file.exists() || !file.isDirectory()){
              return null;
        }
        File[] listFiles = file.listFiles();
        if(listFiles==null){
            return fileInfos;
        }
        for (File listFile : listFiles) {
            String fullPath = listFile.getAbsolutePath();
            if (FileUtil.isNormalFile(fullPath) && FileUtil.shouldShowFile(fullPath)) {
                FileInfo fileInfo = FileUtil.GetFileInfo(listFile, false);
                if (fileInfo != null) {
                    if (FileCategoryHelper.getFileCategory(fileInfo.getFilePath()) == FileCategoryHelper.FileCategory.Picture) {
                        fileInfos.add(fileInfo);
                    }
                }
            }
        }
        return fileInfos;
    }

    /**
     * getPic may return null, and that null goes to pickGroup unchanged.
     */
    public List<FileInfoSection> getAllPicSections(){
        return PictureUtils.pickGroup(getPic());
    }

    public List<FileInfoSection> getAlbumPicSections(){
        return PictureUtils.pickGroup(getCameraPic());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not once in init.
        adControl.addAd(findViewById(R.id.adLinearLayout), this);//显示广告
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btnBack) {
            finish();
        } else if (i == R.id.imgTitleMenuLeft) {
            // Edit mode is turned on in both the adapter and the hub so that the two stay in step.
            mAdapter.setEdit(true);
            fileViewInteractionHub.setEditStatus(true);
        }
    }


    @Override
    public View getViewById(int viewId) {
        return rootView.findViewById(viewId);
    }

    public void setmAdapter(PictureAdapter mAdapter) {
        this.mAdapter = mAdapter;
        fileViewInteractionHub.setAdapter(mAdapter);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    /**
     * Leaving a tab ends any edit mode, so the next tab opens outside it.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        if(fileViewInteractionHub.isEdit()){
            fileViewInteractionHub.setEditStatus(false);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // In edit mode Back only leaves edit mode and consumes the key; otherwise the default
            // handling runs.
            case KeyEvent.KEYCODE_BACK:
                // 编辑状态下返回键先退出编辑
                if (fileViewInteractionHub.isEdit()) {
                    fileViewInteractionHub.setEditStatus(false);
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void notifyPathChanged(String newPath) {

    }
}
