/*
 * Lists documents from the media store in six tabs. init starts getFiles, which runs the query on
 * an RxJava io thread and sorts each file into per-type lists. Only when that single emission
 * arrives on the main thread does initOther build the pager, so every DocFragment reads lists that
 * are already filled. The fragments register their adapter through setmAdapter, which also hands
 * it to FileViewInteractionHub. The toolbar menu switches that adapter into edit mode, and leaving
 * a tab or pressing back ends it.
 */
package com.file.fileManage.ui;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import android.support.design.widget.TabLayout;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;
import com.file.fileManage.adapter.CateSectionAdapter;
import com.file.fileManage.adapter.CommonPagerAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.OnMenuClickedListener;
import com.file.fileManage.fileHelper.FileCategoryHelper;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.fileHelper.FileViewInteractionHub;
import com.file.fileManage.fragment.DocFragment;
import com.file.fileManage.utils.LogUtils;
import com.file.fileManage.utils.PictureUtils;
import com.file.fileManage.utils.ScreenUtils;
import com.file.fileManage.weight.SimpleToolbar;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DocumentActivity extends BaseActivity implements OnMenuClickedListener, TabLayout.OnTabSelectedListener {

    TabLayout tabLayout;
    ViewPager viewPager;
    SimpleToolbar toolbar;
    View loadingView;
    LinearLayout rootView;

    /**
     * Filled on the io thread by addFiles and read on the main thread only after getFiles emits.
     * Each file goes into documents and into at most one type list.
     */
    private List<FileInfo> docs = new ArrayList<>(0);
    /**
     * Holds every matched file, including files whose category is none of the five types.
     */
    private List<FileInfo> documents = new ArrayList<>(0);
    private List<FileInfo> excels = new ArrayList<>(0);
    private List<FileInfo> pdfs = new ArrayList<>(0);
    private List<FileInfo> ppts = new ArrayList<>(0);
    private List<FileInfo> txts = new ArrayList<>(0);


    /**
     * Created in initOther, so it is null until the files have loaded; onKeyDown checks for this.
     */
    private FileViewInteractionHub fileViewInteractionHub;
    private final String LOG_TAG = "DocumentActivity";

    @Override
    public int getLayoutID() {
        return R.layout.activity_picture;
    }

    @Override
    public void init() {
        adControl = new ADControl();
        loadingView = findViewById(R.id.loadingView);
        rootView = (LinearLayout) findViewById(R.id.rootView);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        toolbar = (SimpleToolbar) findViewById(R.id.toolBar);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        setupTool();
        // Called last because its callbacks show and hide loadingView, which must already be
        // bound.
        getFiles();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    public void initOther() {
        // Created here rather than in init, so edit actions exist only once the pager does.
        fileViewInteractionHub = new FileViewInteractionHub(this, this);
        // Titles must follow the same order as fragments: tab i is titled titles[i] and shows
        // fragments[i].
        ArrayList<String> titles = new ArrayList<>();
        titles.add("全部");
        titles.add("DOC");
        titles.add("XLS");
        titles.add("TXT");
        titles.add("PPT");
        titles.add("PDF");

        ArrayList<Fragment> fragments = new ArrayList<>();
        fragments.add(DocFragment.newInstance(0));
        fragments.add(DocFragment.newInstance(FileCategoryHelper.FileCategory.Doc.getValue()));
        fragments.add(DocFragment.newInstance(FileCategoryHelper.FileCategory.Xls.getValue()));
        fragments.add(DocFragment.newInstance(FileCategoryHelper.FileCategory.Txt.getValue()));
        fragments.add(DocFragment.newInstance(FileCategoryHelper.FileCategory.Ppt.getValue()));
        fragments.add(DocFragment.newInstance(FileCategoryHelper.FileCategory.Pdf.getValue()));

        // A limit of 6 keeps every page alive, so no fragment is destroyed and rebuilt, and its
        // one-time init and its registered adapter stay valid.
        viewPager.setOffscreenPageLimit(titles.size());
        viewPager.setAdapter(new CommonPagerAdapter(getSupportFragmentManager(), titles, fragments));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(this);
        // Must follow setupWithViewPager, because it walks the tab views that call creates.
        reflex(tabLayout);
    }

    private void getFiles() {
        // Stays visible until onNext or onError hides it.
        loadingView.setVisibility(View.VISIBLE);
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                getDocuments();
                // Emits exactly once and never calls onComplete; if getDocuments throws, onError
                // receives it and hides the loading view, with no tabs built.
                emitter.onNext(1);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    Disposable d;
                    @Override
                    public void onSubscribe(Disposable d) {
                        this.d = d;
                    }

                    @Override
                    public void onNext(Integer i) {
                        // A screen destroyed while the query ran is only disposed; its pager and
                        // tabs are not built.
                        if(hasDestroied){
                            d.dispose();
                            return;
                        }
                        loadingView.setVisibility(View.GONE);
                        initOther();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the error is only logged; the screen is left without tabs.
                        LogUtils.e(LOG_TAG, "loading the documents failed: " + e);
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Each getter passes its list through PictureUtils.pickGroup and returns the result, which
     * DocFragment then copies into its own list.
     */
    public List<FileInfoSection> getDocs() {
        return PictureUtils.pickGroup(docs);
    }

    public List<FileInfoSection> getExcels() {
        return PictureUtils.pickGroup(excels);
    }

    public List<FileInfoSection> getPdfs() {
        return PictureUtils.pickGroup(pdfs);
    }

    public List<FileInfoSection> getPpts() {
        return PictureUtils.pickGroup(ppts);
    }

    public List<FileInfoSection> getTxts() {
        return PictureUtils.pickGroup(txts);
    }

    public List<FileInfoSection> getAllDocs() {
        return PictureUtils.pickGroup(documents);
    }

    private void setupTool() {
        toolbar.setMainTitle("文档");
        toolbar.setBackClickListener(this);
        toolbar.setMenuLeft(0, this);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // Safe without a null check: the listener is added in initOther after the hub exists. Edit
        // mode ends before another page becomes current.
        if (fileViewInteractionHub.isEdit()) {
            fileViewInteractionHub.setEditStatus(false);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first back press only leaves edit mode and consumes the key; the next one gets
            // the default handling.
            if (fileViewInteractionHub != null && fileViewInteractionHub.isEdit()) {
                fileViewInteractionHub.setEditStatus(false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Reaches into each tab view through the private field "textView" to shrink the tab to its
     * text width plus a 10dp margin on each side. Runs after layout via post; if the field is
     * missing, the tabs keep their default size.
     */
    public void reflex(final TabLayout tabs) {
        tabs.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The TabLayout's first child is its tab strip, holding one view per tab.
                    LinearLayout mTabStrip = (LinearLayout) tabs.getChildAt(0);
                    int padding = (int) ScreenUtils.dip2px(10);
                    for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                        View tabView = mTabStrip.getChildAt(i);
                        Field mTextViewField = tabView.getClass().getDeclaredField("textView");
                        mTextViewField.setAccessible(true);
                        TextView mTextView = (TextView) mTextViewField.get(tabView);
                        // Padding is cleared so that the tab's width is exactly its text width.
                        tabView.setPadding(0, 0, 0, 0);
                        int width = mTextView.getWidth();
                        // A text view that has not been laid out yet reports width 0. measure(0,
                        // 0) passes UNSPECIFIED specs and gives its natural width instead.
                        if (width == 0) {
                            mTextView.measure(0, 0);
                            width = mTextView.getMeasuredWidth();
                        }
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                        // Example: 60px of text with dip2px(10) = 30 gives a 60px tab with 30px on
                        // each side, taking up 120px of the strip.
                        params.width = width;
                        params.leftMargin = padding;
                        params.rightMargin = padding;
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
    public void notifyPathChanged(String path) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.imgTitleMenuLeft:
                // Has an effect only after some DocFragment has registered its adapter; the
                // adapter and the hub then both enter edit mode.
                if (mAdapter != null) {
                    mAdapter.setEdit(true);
                    fileViewInteractionHub.setEditStatus(true);
                }
                break;
        }
    }

    public void getDocuments() {
        // The external Files table covers every file type, not only media, so documents can be
        // found there.
        Uri contentUri = MediaStore.Files.getContentUri("external");
        if (contentUri == null) {
            LogUtils.e(LOG_TAG, "invalid uri, category:" + "file");
            return;
        }
        // The Audio constants are the shared column names (_id, _data, _size, date_modified); only
        // column 1, the path, is read.
        final Cursor cursor = getContentResolver().query(contentUri,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_MODIFIED},
                buildDocSelection(),
                null, null);
        // An empty result makes moveToFirst false, and the lists stay empty.
        if (cursor.moveToFirst()) {
            do {
                FileInfo fileInfo = getFileInfo(cursor);
                if (fileInfo != null) {
                    addFiles(fileInfo);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void addFiles(FileInfo fileInfo) {
        documents.add(fileInfo);
        // The category comes from the path alone; files of any other category stay only in
        // documents.
        FileCategoryHelper.FileCategory fc = FileCategoryHelper.getFileCategory(fileInfo.getFilePath());
        switch (fc) {
            case Doc:
                docs.add(fileInfo);
                break;
            case Pdf:
                pdfs.add(fileInfo);
                break;
            case Ppt:
                ppts.add(fileInfo);
                break;
            case Txt:
                txts.add(fileInfo);
                break;
            case Xls:
                excels.add(fileInfo);
                break;
        }
    }

    private FileInfo getFileInfo(final Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        } else {
            // Column 1 is _data; a null FileInfo is skipped by getDocuments.
            String filePath = cursor.getString(1);
            return FileUtil.GetFileInfo(filePath);
        }
    }

    /**
     * With docFileExtName holding "doc" and "pdf", this builds: (_data LIKE '%doc' or _data LIKE
     * '%pdf') and _data not LIKE '%.plugin.%' and _data not LIKE '%tbslog.txt%'.
     */
    private String buildDocSelection() {
        StringBuilder selection = new StringBuilder();
        Iterator<String> extensions = FileUtil.docFileExtName.iterator();
        selection.append("(");
        while (extensions.hasNext()) {
            // The % goes only in front, so each clause matches paths that end with the extension;
            // the last clause gets no trailing or.
            selection.append("_data LIKE '%" + extensions.next() + (extensions.hasNext() ? "' or " : "'"));
        }
        // The parentheses keep the or group apart. Without them, the exclusions would bind only to
        // the last extension's clause.
        return selection.append(") and _data not LIKE '%.plugin.%' and ")
                .append("_data not LIKE '%tbslog.txt%'")
                .toString();
    }

    public LinearLayout getRootView() {
        return rootView;
    }

    @Override
    public View getViewById(int id) {
        // Lookups are limited to the rootView subtree.
        return rootView.findViewById(id);
    }

    /**
     * Holds the adapter of the page that registered most recently; it is null until the first page
     * loads, and onClick checks for that.
     */
    private CateSectionAdapter mAdapter;

    public void setmAdapter(CateSectionAdapter mAdapter) {
        this.mAdapter = mAdapter;
        // Fragments exist only after initOther, so the hub is already created when any page calls
        // this.
        fileViewInteractionHub.setAdapter(mAdapter);
    }
}
