/*
 * Collects every file under one of three fixed sets of storage folders and shows it in five tabs:
 * all files, pictures, videos, documents and others. The `activityExtra` intent value (103, 104 or
 * 105) picks the folder set in `setupTool`. `getFiles` then scans those folders recursively on an
 * IO thread and fills the category lists. Only once that scan finishes does `initOther` build the
 * pager, the tabs and the `FileViewInteractionHub`. After that, the public getters hand grouped
 * lists to the pages, and edit mode is switched by the toolbar menu, the back key and tab changes.
 */
package com.file.fileManage.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.file.fileManage.adapter.CateSectionAdapter;
import com.file.fileManage.adapter.CommonPagerAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.OnMenuClickedListener;
import com.file.fileManage.fileHelper.FileCategoryHelper;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.fileHelper.FileViewInteractionHub;
import com.file.fileManage.fragment.WXFileFragment;
import com.file.fileManage.utils.PictureUtils;
import com.file.fileManage.utils.ScreenUtils;
import com.file.fileManage.weight.SimpleToolbar;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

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

public class WXFileActivity extends BaseActivity implements OnMenuClickedListener, TabLayout.OnTabSelectedListener {
    LinearLayout rootView;
    SimpleToolbar toolbar;
    View loadingView;//加载动画
    TabLayout tabLayout;
    TextView tvPickCount;
    ViewPager viewPager;
    View editMenuView;
    View editTitleView;
    /**
     * These five lists are filled only by `addFiles` during the background scan. `fileList` gets
     * every file, and each file also goes into exactly one of `docs`, `pics`, `videos` or
     * `others`.
     */
    private List<FileInfo> docs = new ArrayList<>(0);
    private List<FileInfo> fileList = new ArrayList<>(0);
    private List<FileInfo> others = new ArrayList<>(0);
    private List<FileInfo> pics = new ArrayList<>(0);
    private List<FileInfo> videos = new ArrayList<>(0);
    /**
     * Read from the "wx_activity_extra" intent key, defaulting to 0. `setupTool` only acts on 103,
     * 104 or 105, so any other value scans nothing.
     */
    private int activityExtra;
    private CateSectionAdapter mAdapter;
    /**
     * Created only in `initOther`, after the scan has delivered its result. Until then it is null,
     * which is why `onClick` and `onKeyDown` test it before use.
     */
    private FileViewInteractionHub fileViewInteractionHub;

    @Override
    public void init() {
        // The views must be looked up before `setupTool` runs, because it sets the toolbar title
        // and `getFiles` immediately shows `loadingView`.
        adControl = new ADControl();
        activityExtra = getIntent().getIntExtra("wx_activity_extra", 0);
        loadingView = findViewById(R.id.loadingView);
        rootView = (LinearLayout) findViewById(R.id.rootView);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        toolbar = (SimpleToolbar) findViewById(R.id.toolBar);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // 初始化控件
        setupTool();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    /**
     * Runs on the main thread once the scan is done. Tab title i and
     * `WXFileFragment.newInstance(i)` share the same index, so index 0 is the full list and 4 is
     * the others list.
     */
    public void initOther() {
        fileViewInteractionHub = new FileViewInteractionHub(this, this);

        List<String> titles = new ArrayList<>();
        titles.add("全部");
        titles.add("图片");
        titles.add("视频");
        titles.add("文档");
        titles.add("其他");
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(WXFileFragment.newInstance(0));
        fragments.add(WXFileFragment.newInstance(1));
        fragments.add(WXFileFragment.newInstance(2));
        fragments.add(WXFileFragment.newInstance(3));
        fragments.add(WXFileFragment.newInstance(4));
        CommonPagerAdapter pagerAdapter = new CommonPagerAdapter(getSupportFragmentManager(), titles, fragments);
        viewPager.setAdapter(pagerAdapter);
        // With five titles the limit is 4, so every page stays alive and switching tabs never
        // recreates a fragment.
        viewPager.setOffscreenPageLimit(titles.size() - 1);
        tabLayout.setupWithViewPager(viewPager);
        // The tabs must already be attached by `setupWithViewPager`, because `reflex` walks the
        // tab views it created.
        reflex(tabLayout);
        tabLayout.addOnTabSelectedListener(this);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_picture;
    }

    /**
     * `paths` is a comma-separated list of directories, scanned one after another on the IO
     * scheduler. A single emission then reaches the main thread, where the loading view is hidden
     * and the tabs are built.
     */
    private void getFiles(final String paths) {
        loadingView.setVisibility(View.VISIBLE);
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                // For example, "A,B,C" gives three roots, and each is walked fully before the
                // next. A root that is missing or not a directory is simply skipped, because
                // `onRefreshFileList` returns false for it.
                String[] split = paths.split(",");
                for (String path : split) {
                    onRefreshFileList(path);
                }
                emitter.onNext(1);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {

                    private Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(Integer integer) {
                        // If the `hasDestroied` flag is set, the subscription is disposed and no
                        // views are touched.
                        if (hasDestroied) {
                            disposable.dispose();
                            return;
                        }
                        loadingView.setVisibility(View.GONE);

                        initOther();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the spinner is hidden but `initOther` is not called. The
                        // pager then has no adapter and the hub stays null.
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Walks one directory tree depth-first. It returns false only when `directory` is missing or
     * not a directory; an empty or unlistable directory still returns true.
     */
    public boolean onRefreshFileList(String directory) {
        File path = new File(directory);
        if (!path.exists() || !path.isDirectory()) {
            return false;
        }
        File[] files = path.listFiles();
        if (!(files == null || files.length == 0)) {
            for (File file : files) {
                String filePath = file.getAbsolutePath();
                if (!FileUtil.isNormalFile(filePath)) {
                    continue;
                }
                if (FileUtil.shouldShowFile(filePath)) {
                    FileInfo lfi = FileUtil.GetFileInfo(file, false);
                    if (lfi != null) {
                        // Subdirectories are descended into rather than listed, so only plain
                        // files ever reach the category lists.
                        if (lfi.isDir()) {
                            onRefreshFileList(lfi.getFilePath());
                        } else {
                            addFiles(lfi);
                        }
                    }
                }
            }//end for
        }
        return true;
    }

    /**
     * Each file is appended to `fileList` first, then tested against the categories in order:
     * Picture, then Video, then Doc, Txt or Xls together as documents. Anything else falls through
     * to `others`. For example, a file whose category is Txt ends up in `fileList` and `docs`.
     */
    private void addFiles(FileInfo lfi) {
        fileList.add(lfi);
        if (FileCategoryHelper.getFileCategory(lfi.getFilePath()) == FileCategoryHelper.FileCategory.Picture) {
            pics.add(lfi);
        } else if (FileCategoryHelper.getFileCategory(lfi.getFilePath()) == FileCategoryHelper.FileCategory.Video) {
            videos.add(lfi);
        } else if (FileCategoryHelper.getFileCategory(lfi.getFilePath()) == FileCategoryHelper.FileCategory.Doc
                || FileCategoryHelper.getFileCategory(lfi.getFilePath()) == FileCategoryHelper.FileCategory.Txt
                || FileCategoryHelper.getFileCategory(lfi.getFilePath()) == FileCategoryHelper.FileCategory.Xls) {
            docs.add(lfi);
        } else {
            others.add(lfi);
        }
    }

    /**
     * Each getter regroups the current list through `PictureUtils.pickGroup` on every call.
     * Nothing is cached, so the result reflects the lists as they stand when it is called.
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
     * Builds four directories under the storage root, joined by commas with no trailing comma.
     * With root R the result is "R/a/,R/b/,R/c/,R/d/", which `getFiles` splits back into four
     * roots.
     */
    private String buildWxPath() {
        String sdDirectory = FileUtil.getSdDirectory();
        StringBuilder sb = new StringBuilder();
        sb.append(sdDirectory).append("/Tencent/MicroMsg/Download/,")
                .append(sdDirectory).append("/Tencent/MicroMsg/WeiXin/,")
                .append(sdDirectory).append("/Android/data/com.tencent.mm/MicroMsg/Download/,")
                .append(sdDirectory).append("/Pictures/WeiXin/");
        return sb.toString();
    }

    private void setupTool() {
        // 103 scans the four folders from `buildWxPath`, 104 scans three comma-joined folders and
        // 105 scans one. The matching title is set right after the scan is started, since the scan
        // itself runs asynchronously.
        if (activityExtra == 103) {
            getFiles(buildWxPath());
            toolbar.setMainTitle("微信文件");
        } else if (activityExtra == 104) {
            StringBuilder sb = new StringBuilder();
            String sdDirectory = FileUtil.getSdDirectory();
            String qq1 = sdDirectory + "/Tencent/QQfile_recv";
            String qq2 = sdDirectory + "/Tencent/QQ_Images";
            String qq3 = sdDirectory + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv";
            sb.append(qq1).append(",")
                    .append(qq2).append(",")
                    .append(qq3);
            getFiles(sb.toString());
            toolbar.setMainTitle("QQ文件");
        } else if (activityExtra == 105) {
            getFiles(FileUtil.getSdDirectory() + "/BaiduNetdisk");
            toolbar.setMainTitle("百度云文件");
        }
        // The back and menu listeners are attached whatever `activityExtra` is, even when no scan
        // was started.
        toolbar.setBackClickListener(this);
        toolbar.setMenuLeft(0, this);
        // title左部功能菜单，写死了绑定imgTitleMenuLeft控件
        setSupportActionBar(toolbar);
    }

    /**
     * Resizes each tab so its indicator matches its label text. The work is posted so it runs
     * after the tab views have been laid out.
     */
    public void reflex(final TabLayout tabs) {
        //了解源码得知 线的宽度是根据 tabView的宽度来设置的
        tabs.post(new Runnable() {
            @Override
            public void run() {
                try {
                    //拿到tabLayout的mTabStrip属性
                    LinearLayout mTabStrip = (LinearLayout) tabs.getChildAt(0);

                    // 10 dp is converted to pixels once and used as the left and right margin of
                    // every tab.
                    int dp10 = (int) ScreenUtils.dip2px(10);

                    for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                        View tabView = mTabStrip.getChildAt(i);

                        //拿到tabView的mTextView属性  tab的字数不固定一定用反射取mTextView
                        Field mTextViewField = tabView.getClass().getDeclaredField("textView");
                        mTextViewField.setAccessible(true);

                        TextView mTextView = (TextView) mTextViewField.get(tabView);

                        tabView.setPadding(0, 0, 0, 0);

                        //因为我想要的效果是   字多宽线就多宽，所以测量mTextView的宽度
                        int width = mTextView.getWidth();
                        if (width == 0) {
                            // `measure(0, 0)` passes an UNSPECIFIED spec in both directions,
                            // giving the text's natural width when it has not yet been laid out.
                            mTextView.measure(0, 0);
                            width = mTextView.getMeasuredWidth();
                        }

                        //设置tab左右间距为10dp  注意这里不能使用Padding 因为源码中线的宽度是根据 tabView的宽度来设置的
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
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
    public void onClick(View v) {
        // Back closes the screen. The left menu turns edit mode on in both the adapter and the
        // hub, but only once the hub exists after the scan.
        if (v.getId() == R.id.btnBack) {
            finish();
        } else if (v.getId() == R.id.imgTitleMenuLeft) {
            if (null != fileViewInteractionHub) {
                mAdapter.setEdit(true);
                fileViewInteractionHub.setEditStatus(true);
            }
        }
    }

    @Override
    public View getViewById(int id) {
        // Lookups are scoped to `rootView` rather than the whole window.
        return rootView.findViewById(id);
    }

    @Override
    public void notifyPathChanged(String path) {

    }

    /**
     * Must be called after `initOther`, because it hands the adapter to `fileViewInteractionHub`,
     * which is null before then.
     */
    public void setmAdapter(CateSectionAdapter mAdapter) {
        this.mAdapter = mAdapter;
        fileViewInteractionHub.setAdapter(mAdapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While edit mode is on, back only leaves edit mode and consumes the key. Otherwise the
        // default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != fileViewInteractionHub) {
                if (fileViewInteractionHub.isEdit()) {
                    fileViewInteractionHub.setEditStatus(false);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Leaving a tab switches edit mode off, so a selection does not carry over to the next
        // tab.
        if (fileViewInteractionHub.isEdit()) {
            fileViewInteractionHub.setEditStatus(false);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
