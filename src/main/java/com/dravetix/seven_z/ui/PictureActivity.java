/*
 * Shows device pictures in two tabs and lets the user switch into a multi-select edit mode over
 * them. init builds a ViewPager of two PictureFragment pages tied to the TabLayout, then creates
 * the FileViewInteractionHub that holds the edit state. setmAdapter must run after init, because
 * the hub it passes the adapter to is created there. getAllPicSections reads images from the
 * MediaStore and getAlbumPicSections scans the DCIM/Camera folder, and both group their results
 * through PictureUtils.pickGroup. Leaving a tab or pressing back exits edit mode before anything
 * else happens.
 */
package com.dravetix.seven_z.ui;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.adapter.CommonPagerAdapter;
import com.dravetix.seven_z.adapter.PictureAdapter;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.callback.OnMenuClickedListener;
import com.dravetix.seven_z.fileHelper.FileCategoryHelper;
import com.dravetix.seven_z.fileHelper.FileInfo;
import com.dravetix.seven_z.fileHelper.FileInfoSection;
import com.dravetix.seven_z.fileHelper.FileUtil;
import com.dravetix.seven_z.fileHelper.FileViewInteractionHub;
import com.dravetix.seven_z.fragment.PictureFragment;
import com.dravetix.seven_z.utils.PictureUtils;
import com.dravetix.seven_z.utils.ScreenUtils;
import com.dravetix.seven_z.weight.SimpleToolbar;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import butterknife.BindView;

public class PictureActivity extends BaseActivity implements View.OnClickListener,OnMenuClickedListener,
        TabLayout.OnTabSelectedListener {

    @BindView(R.id.root)
    View rootView;
    @BindView(R.id.toolBar)
    SimpleToolbar toolbar;
    @BindView(R.id.edit_menu)
    View editMenuView;
    @BindView(R.id.viewPager)
    ViewPager viewPager;
    @BindView(R.id.tablayout)
    TabLayout tabLayout;
    @BindView(R.id.edit_title)
    View editTitleView;
    @BindView(R.id.btnCheckAll)
    TextView btnCheckAll;
    @BindView(R.id.tvPickCount)
    TextView tvPickCount;

    /**
     * Adapter of the page in use; it stays null until setmAdapter is called, and the edit action
     * in onClick relies on it.
     */
    private PictureAdapter mAdapter;

    /**
     * Holds the edit and selection state; created in init with this activity passed for both
     * constructor arguments.
     */
    private FileViewInteractionHub fileViewInteractionHub;

    @Override
    public int getLayoutID() {
        return R.layout.activity_picture;
    }

    @Override
    public void init() {
        adControl = new ADControl();
        setupTool();
        ArrayList<String> titles = new ArrayList<>();
        titles.add("所有图片");
        titles.add("相册");
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(PictureFragment.newInstance(1));
        fragments.add(PictureFragment.newInstance(2));
        // Titles and fragments are matched by index: titles.get(0) labels the page built with
        // argument 1 and titles.get(1) the page built with argument 2.
        viewPager.setAdapter(new CommonPagerAdapter(getSupportFragmentManager(), titles, fragments));
        tabLayout.setupWithViewPager(viewPager);
        // Called after setupWithViewPager so that the tab views it resizes already exist.
        reflex(tabLayout);
        fileViewInteractionHub = new FileViewInteractionHub(this,this);
        // Registered so that onTabUnselected can drop edit mode when the user switches pages.
        tabLayout.addOnTabSelectedListener(this);
   }

    private void setupTool() {
        toolbar.setMainTitle("图片");
        toolbar.setBackClickListener(this);
        toolbar.setMenuLeft(0,this);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the ad container is filled again each time the activity comes
        // back to the foreground.
        adControl.addAd(findViewById(R.id.adLinearLayout),this);
    }

    public List<FileInfo> getPic(){
        List<FileInfo> fileList = new ArrayList<>();
        // Only the external volume is queried; a null URI makes the method return null instead of
        // an empty list, so callers get either null or a list.
        Uri uri = MediaStore.Images.Media.getContentUri("external");

        if (uri == null){
            return null;
        }
        ContentResolver contentResolver =  getContentResolver();
        // No selection or sort order is passed, so every image row comes back in the provider's
        // default order; of the four projected columns only DATA (index 1) is read.
        Cursor cursor = contentResolver.query(uri, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED}, null, null, null);
        // An empty result fails moveToFirst and yields an empty list; rows whose FileInfo comes
        // back null are dropped.
        if (cursor.moveToFirst()){
            do {
                FileInfo fileInfo = getFileInfo(cursor);
                if (fileInfo != null){
                    fileList.add(fileInfo);
                }
            }while (cursor.moveToNext());
        }
        cursor.close();
        return fileList;
    }

    private FileInfo getFileInfo(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0){
            return null;
        }
        // The caller's loop positions the cursor; column 1 is the DATA path from the projection in
        // getPic.
        String path = cursor.getString(1);
        return FileUtil.GetFileInfo(path);
    }

    public List<FileInfo> getCameraPic(){
        List<FileInfo> fileList = new ArrayList<>();
        String sdPath = FileUtil.getSdDirectory();
        // The folder path is built by plain string concatenation onto the SD root path.
        File file = new File(sdPath + "/DCIM/Camera");
        // A missing folder yields null, while a listing that returns null yields an empty list;
        // only direct children are scanned, not subfolders.
        if (file.exists() && file.isDirectory()){
            File[] files = file.listFiles();
            if (files == null){
                return fileList;
            }
            for (File value : files) {
                String path = value.getAbsolutePath();
                if (FileUtil.isNormalFile(path) && FileUtil.shouldShowFile(path)) {
                    FileInfo lFileInfo = FileUtil.GetFileInfo(value,false);

                    if (lFileInfo == null) {
                        continue;
                    }
                    FileCategoryHelper.FileCategory fileCategory = FileCategoryHelper.getFileCategory(lFileInfo.getFilePath());
                    // The category is decided from the file path, and only files classified as
                    // Picture are kept.
                    if(fileCategory == FileCategoryHelper.FileCategory.Picture){
                        fileList.add(lFileInfo);
                    }
                }
            }
        }else {
            return null;
        }
        return fileList;
    }

    public List<FileInfoSection> getAllPicSections(){
        return PictureUtils.pickGroup(getPic());
    }

    public List<FileInfoSection> getAlbumPicSections(){
        return PictureUtils.pickGroup(getCameraPic());
    }

    public void reflex(final TabLayout tabLayout){
        // Posted so that it runs after the TabLayout has been laid out, when the tab views have
        // real sizes.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                try {

                    //拿到tabLayout的mTabStrip属性
                    LinearLayout mTabStrip = (LinearLayout) tabLayout.getChildAt(0);
                    int dp10 = (int) ScreenUtils.dip2px(10);
                    for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                        View tabView = mTabStrip.getChildAt(i);
                        //拿到tabView的mTextView属性  tab的字数不固定一定用反射取mTextView
                        Field mTextViewField = tabView.getClass().getDeclaredField("mTextView");
                        mTextViewField.setAccessible(true);
                        TextView mTextView = (TextView) mTextViewField.get(tabView);
                        tabView.setPadding(0, 0, 0, 0);

                        //因为我想要的效果是   字多宽线就多宽，所以测量mTextView的宽度
                        int width = mTextView.getWidth();
                        if (width == 0) {
                            // measure(0, 0) passes UNSPECIFIED specs (a spec value of 0), so the
                            // label reports its natural width when it has not been laid out yet.
                            mTextView.measure(0, 0);
                            width = mTextView.getMeasuredWidth();
                        }
                        //设置tab的外边距
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                        // Each tab becomes exactly as wide as its label, with dp10 on both sides;
                        // for example, a 120px label gives a 120px tab that takes 120 + 2 * dp10
                        // px of the strip.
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


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnBack:
                finish();
                break;
            // Turns on edit mode in both the page adapter and the hub; setmAdapter must have
            // supplied mAdapter before this menu is tapped.
            case R.id.imgTitleMenuLeft:
                mAdapter.setEdit(true);
                fileViewInteractionHub.setEditStatus(true);
                break;
        }
    }

    @Override
    public View getViewById(int id) {
        // Lookups are limited to the root view bound from R.id.root.
        return rootView.findViewById(id);
    }

    /**
     * Hands the adapter to both this activity and the hub; init must have run first, because the
     * hub is created there.
     */
    public void setmAdapter(PictureAdapter mAdapter) {
        this.mAdapter = mAdapter;
        fileViewInteractionHub.setAdapter(mAdapter);
    }

    @Override
    public void notifyPathChanged(String newPath) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Switching away from a tab cancels edit mode, so the selection does not stay active on
        // the next page.
        if (fileViewInteractionHub.isEdit()){
            fileViewInteractionHub.setEditStatus(false);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // In edit mode, back only exits edit mode and consumes the key; otherwise the
                // default key handling applies.
                if (fileViewInteractionHub.isEdit()){
                    fileViewInteractionHub.setEditStatus(false);
                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }
}
