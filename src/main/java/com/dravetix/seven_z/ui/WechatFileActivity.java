/*
 * Collects files from fixed directory sets under the SD directory and shows them in five tabs:
 * all, pictures, videos, documents and others. The int extra "wx_activity_extra" picks the set.
 * getFiles scans it recursively on an io thread, and addFiles sorts each file into fileList plus
 * one category list. Once the scan ends, initOther builds the tabs on the main thread. The tab
 * fragments read the grouped lists through the get methods. Edit mode lives in
 * fileViewInteractionHub, which initOther creates. The menu turns edit mode on, and leaving a tab
 * or pressing back turns it off.
 */
package com.dravetix.seven_z.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.adapter.CateSectionAdapter;
import com.dravetix.seven_z.adapter.CommonPagerAdapter;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.callback.OnMenuClickedListener;
import com.dravetix.seven_z.fileHelper.FileCategoryHelper;
import com.dravetix.seven_z.fileHelper.FileInfo;
import com.dravetix.seven_z.fileHelper.FileInfoSection;
import com.dravetix.seven_z.fileHelper.FileUtil;
import com.dravetix.seven_z.fileHelper.FileViewInteractionHub;
import com.dravetix.seven_z.fragment.WechatFileFragment;
import com.dravetix.seven_z.utils.PictureUtils;
import com.dravetix.seven_z.utils.ScreenUtils;
import com.dravetix.seven_z.weight.SimpleToolbar;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class WechatFileActivity extends BaseActivity implements OnMenuClickedListener, TabLayout.OnTabSelectedListener {
    ViewPager viewPager;
    SimpleToolbar toolbar;
    TabLayout tabLayout;
    LinearLayout rootView;
    View loadingView, editTitleView, editMenuView;
    TextView tvPickCount;
    private CateSectionAdapter mAdapter;
    /**
     * The five lists are filled only on the io thread and read only after getFiles reaches onNext
     * on the main thread.
     */
    private List<FileInfo> docs = new ArrayList<>(0);
    private List<FileInfo> fileList = new ArrayList<>(0);
    private List<FileInfo> others = new ArrayList<>(0);
    private List<FileInfo> pics = new ArrayList<>(0);
    private List<FileInfo> videos = new ArrayList<>(0);
    private int activityExtra;
    private FileViewInteractionHub fileViewInteractionHub;
    @Override
    public void init() {
        adControl = new ADControl();
        activityExtra = getIntent().getIntExtra("wx_activity_extra", 0);
        loadingView = findViewById(R.id.loadingView);
        rootView = findViewById(R.id.rootView);
        tabLayout = findViewById(R.id.tabLayout);
        toolbar = findViewById(R.id.toolBar);
        viewPager = findViewById(R.id.viewPager);
        setupTool();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd(findViewById(R.id.adLinearLayout), this);

    }


    /**
     * 得到布局的文件ID
     */
    public int getLayoutID() {
        return R.layout.activity_picture;
    }

    /**
     * Must run before setmAdapter or onTabUnselected, since both use the hub created here.
     */
    public void initOther(){
        fileViewInteractionHub = new FileViewInteractionHub(this, this);
        ArrayList<String> titles = new ArrayList<>();
        titles.add("全部");
        titles.add("图片");
        titles.add("视频");
        titles.add("文档");
        titles.add("其他");
        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(WechatFileFragment.newInstance(0));
        fragments.add(WechatFileFragment.newInstance(1));
        fragments.add(WechatFileFragment.newInstance(2));
        fragments.add(WechatFileFragment.newInstance(3));
        fragments.add(WechatFileFragment.newInstance(4));
        viewPager.setAdapter(new CommonPagerAdapter(getSupportFragmentManager(), titles, fragments));
        // A limit of 4 keeps all five fragments alive, so switching tabs does not recreate them.
        viewPager.setOffscreenPageLimit(titles.size() - 1);

        tabLayout.setupWithViewPager(viewPager);
        reflex(tabLayout);

        tabLayout.addOnTabSelectedListener(this);

    }


    /**
     * TabLayout下划线长度
     */
    public void reflex(final TabLayout layout) {
        // Posting defers the work until after the TabLayout is laid out. Child 0 of the TabLayout
        // is the strip that holds the tab views.
        layout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    //拿到tabLayout的mTabStrip属性
                    LinearLayout mTabStrip = (LinearLayout) layout.getChildAt(0);

                    int dp10 = (int) ScreenUtils.dip2px(10);
                    //遍历tablayout,获得各个tab

                    for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                        View tabView = mTabStrip.getChildAt(i);
                        //拿到tab的字段
                        Field mTextViewField = tabView.getClass().getDeclaredField("mTextView");
                        mTextViewField.setAccessible(true);
                        TextView mTextView = (TextView) mTextViewField.get(tabView);

                        tabView.setPadding(0, 0, 0, 0);
                        //获取字体的宽度
                        int w = mTextView.getWidth();
                        if (w == 0) {
                            // A spec of 0 is UNSPECIFIED with size 0, so an unlaid-out text view
                            // reports its natural width.
                            mTextView.measure(0, 0);
                            w = mTextView.getMeasuredWidth();
                        }
                        //设置tab左右间距
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                        // Setting the tab width to the text width, with 10dp on each side, makes
                        // the indicator match the text.
                        params.width = w;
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

    /**
     * Path is a comma-joined list that is split back into directories inside subscribe. Exactly
     * one value is emitted after all of them are scanned. onComplete is never signalled, and
     * errors only hide the loading view, so no tabs are built.
     */
    private void getFiles(String path) {
        loadingView.setVisibility(View.VISIBLE);
        Observable.create(new ObservableOnSubscribe<Integer>() {

            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                String[] paths = path.split(",");
                for (String path : paths) {
                    onRefreshFileList(path);
                }
                emitter.onNext(1);
            }

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    Disposable d;

                    @Override
                    public void onError(Throwable e) {
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        this.d = d;
                    }

                    @Override
                    public void onNext(Integer f) {
                        // The subscription is disposed once the one value arrives. A screen the
                        // user left while the scan ran gets no tabs.
                        d.dispose();
                        if (hasDestroied) {
                            return;
                        }
                        loadingView.setVisibility(View.GONE);
                        initOther();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Returns false for a missing path or a non-directory, and true otherwise, even when the
     * directory is empty. Subdirectories are walked recursively with no depth limit. Only regular
     * files reach addFiles.
     */
    public boolean onRefreshFileList(String path) {
        File file = new File(path);
        if (!file.exists() || !file.isDirectory()) return false;
        File[] listFiles = file.listFiles();
        if (listFiles == null || listFiles.length==0) {
            return true;
        }
        for (File child : listFiles) {
            String absolutePath = child.getAbsolutePath();
            if (FileUtil.isNormalFile(absolutePath) && FileUtil.shouldShowFile(absolutePath)) {
                FileInfo lFileInfo = FileUtil.GetFileInfo(child, false);
                if (lFileInfo != null)
                    if (lFileInfo.isDir()) {
                        onRefreshFileList(lFileInfo.getFilePath());
                    } else {
                        addFiles(lFileInfo);
                    }
            }
        }
        return true;
    }

    /**
     * Every file lands in fileList and in exactly one category list. Doc, Txt and Xls all go to
     * docs, and anything unmatched goes to others. The category is looked up again for each
     * comparison, up to five times per file.
     */
    private void addFiles(FileInfo fileInfo) {
        fileList.add(fileInfo);
        if (FileCategoryHelper.getFileCategory(fileInfo.getFilePath()) == FileCategoryHelper.FileCategory.Picture) {
            pics.add(fileInfo);
        } else if (FileCategoryHelper.getFileCategory(fileInfo.getFilePath()) == FileCategoryHelper.FileCategory.Video) {
            videos.add(fileInfo);
        } else if (FileCategoryHelper.getFileCategory(fileInfo.getFilePath()) == FileCategoryHelper.FileCategory.Doc || FileCategoryHelper.getFileCategory(fileInfo.getFilePath()) == FileCategoryHelper.FileCategory.Txt || FileCategoryHelper.getFileCategory(fileInfo.getFilePath()) == FileCategoryHelper.FileCategory.Xls) {
            docs.add(fileInfo);
        } else {
            others.add(fileInfo);
        }
    }

    /**
     * Each get method builds a new grouped list with PictureUtils.pickGroup on every call, rather
     * than caching one.
     */
    public List<FileInfoSection> getFileList() {
        return PictureUtils.pickGroup(fileList);
    }

    public List<FileInfoSection> getDocs() {
        return PictureUtils.pickGroup(docs);
    }

    public List<FileInfoSection> getPics() {
        return PictureUtils.pickGroup(pics);
    }

    public List<FileInfoSection> getVideos() {
        return PictureUtils.pickGroup(videos);
    }

    public List<FileInfoSection> getOthers() {
        return PictureUtils.pickGroup(others);
    }

    /**
     * 获取微信路径
     */
    private String buildWxPath() {
        // Joins four fixed directories with commas, the form getFiles splits apart again.
        String full = FileUtil.getSdDirectory();
        String wx1 = full + "/Tencent/MicroMsg/Download/";
        String wx2 = full + "/Tencent/MicroMsg/WeiXin/";
        String wx3 = full + "/Android/data/com.tencent.mm/MicroMsg/Download/";
        String wx4 = full + "/Pictures/WeiXin/";
        return wx1 + "," + wx2 + "," + wx3 + "," + wx4;
    }

    private void setupTool() {
        // Each known value picks a path set and a title. Any other value, including the default 0,
        // starts no scan, so no tabs are built and fileViewInteractionHub stays null. The null
        // checks in onClick and onKeyDown allow for that case.
        if (activityExtra == 103) {
            getFiles(buildWxPath());
            toolbar.setMainTitle("微信文件");
        } else if (activityExtra == 104) {
            String qq1 = FileUtil.getSdDirectory() + "/Tencent/QQfile_recv";
            String qq2 = FileUtil.getSdDirectory() + "/Tencent/QQ_Images";
            String qq3 = FileUtil.getSdDirectory() + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv";
            getFiles(qq1 + "," + qq2 + "," + qq3);
            toolbar.setMainTitle("QQ文件");
        } else if (activityExtra == 105) {
            getFiles(FileUtil.getSdDirectory() + "/BaiduNetdisk");
            toolbar.setMainTitle("百度云文件");
        }
        toolbar.setBackClickListener(this);
        toolbar.setMenuLeft(0, this);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgTitleMenuLeft:
                if (fileViewInteractionHub != null) {
                    mAdapter.setEdit(true);
                    fileViewInteractionHub.setEditStatus(true);
                }
                break;
            case R.id.btnBack:
                finish();
                break;
        }
    }

    @Override
    public void notifyPathChanged(String path) {

    }


    @Override
    public View getViewById(int id) {
        // Views are looked up inside rootView rather than the whole window.
        return rootView.findViewById(id);
    }


    /**
     * Also hands the adapter to the hub, which is why initOther must have run first.
     */
    public void setmAdapter(CateSectionAdapter adapter) {
        mAdapter = adapter;
        fileViewInteractionHub.setAdapter(adapter);
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Leaving a tab ends edit mode, so a selection started on one tab's list is not carried to
        // another.
        if (fileViewInteractionHub.isEdit()) {
            fileViewInteractionHub.setEditStatus(false);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // While editing, back only leaves edit mode and consumes the key. Otherwise default
            // handling closes the screen.
            case KeyEvent.KEYCODE_BACK:
                if (fileViewInteractionHub != null) {
                    if (fileViewInteractionHub.isEdit()) {
                        fileViewInteractionHub.setEditStatus(false);
                        return true;
                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
