/*
 * Shows the decompress, compress or visit history as a grouped file list, chosen by the "type"
 * intent extra. init turns the extra into a stored record type and loads matching HistoryFileBean
 * rows newer than seven days from LitePal. It turns each stored path into a FileInfo through
 * onRefreshFileList, groups the results with PictureUtils.pickGroup and hands the sections to the
 * FileAdapter. The toolbar delete action removes every stored record of the current type and
 * empties the list.
 */
package com.file.fileManage.ui;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.file.fileManage.adapter.FileAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.OnMenuClickedListener;
import com.file.fileManage.dao.HistoryFileBean;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.fileHelper.FileViewInteractionHub;
import com.file.fileManage.fileHelper.PathScrollPositionItem;
import com.file.fileManage.utils.PictureUtils;
import com.file.fileManage.weight.SimpleToolbar;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class HistoryActivity extends BaseActivity implements OnMenuClickedListener {
    /**
     * Raw "type" extra: "1", "2" and "3" select decompress, compress and visit history, and
     * getType maps it to the stored record type.
     */
    private String type;
    public static final int REQUEST_CODE = 101;
    private RecyclerView rv;
    private SimpleToolbar toolBar;
    private TextView tv_notice;
    private FileViewInteractionHub fileViewInteractionHub;
    private FileAdapter mAdapter;
    /**
     * Sectioned rows shown by mAdapter: init fills it once and the delete action clears it.
     */
    private ArrayList<FileInfoSection> fileList = new ArrayList<>(0);

    private ArrayList<FileInfo> arrayLists = new ArrayList<>();

    @Override
    public View getViewById(int id) {
        return findViewById(id);
    }

    public int getLayoutID() {
        return R.layout.activity_transfer_record;
    }

    public void init() {
        type = getIntent().getStringExtra("type");
        toolBar = findViewById(R.id.toolBar);

        toolBar = findViewById(R.id.toolBar);
        tv_notice=findViewById(R.id.tv_notice);
        adControl = new ADControl();
        View emptyView = getLayoutInflater().inflate(R.layout.no_file, null);
        TextView tv = (TextView) emptyView.findViewById(R.id.tv_empty);

        if("1".equalsIgnoreCase(type)){
            toolBar.setMainTitle("解压历史");
            tv_notice.setText("解压包操作记录");
            tv.setText("未解压过任何文件");
        }else if("2".equalsIgnoreCase(type)){
            toolBar.setMainTitle("压缩历史");
            tv_notice.setText("压缩操作记录");
            tv.setText("未压缩过任何文件");
        }else if("3".equalsIgnoreCase(type)){
            toolBar.setMainTitle("访问历史");
            tv_notice.setText("访问历史列表(显示最近一周内的访问记录)");
            tv.setText("未浏览过任何文件");
        }

        toolBar.setHistoryDelete(this);
        toolBar.setBackClickListener(this);
        toolBar = findViewById(R.id.toolBar);


        // The layout manager must be set before onRefreshFileList runs below, because that method
        // casts rv.getLayoutManager() to scroll.
        rv = findViewById(R.id.rv);
        //设置布局管理器
        rv.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FileAdapter(fileList);
        mAdapter.hideFileNum(true);
        rv.setAdapter(mAdapter);
        mAdapter.bindToRecyclerView(rv);
        mAdapter.setHideDirView(true);


        // Seven days in milliseconds, 1000*60*60*24*7 = 604,800,000, fits in an int before it is
        // subtracted from the long current time. The cutoff applies to all three history types.
        long time=System.currentTimeMillis()-1000*60*60*24*7;

        List<HistoryFileBean> historyFileBeans = LitePal.where("type like ? and visitTime > ?",
                getType(type), time+"")
                .order("visitTime desc")
                .find(HistoryFileBean.class);

        for (HistoryFileBean b : historyFileBeans) {
            // With isStartScan true, each record yields one FileInfo for the path itself, or none
            // when the file no longer exists.
            arrayLists.addAll(onRefreshFileList(b.getFilePath(), false, true));
        }


        fileList.addAll(PictureUtils.pickGroup(arrayLists));
        mAdapter.replaceData(fileList);
        if(fileList.size()==0) {
            mAdapter.setEmptyView(emptyView);
        }

        fileViewInteractionHub = new FileViewInteractionHub(this, this);
        fileViewInteractionHub.setAdapter(mAdapter);

        // Set unconditionally, so the empty message also appears after the delete action clears
        // the list.
        mAdapter.setEmptyView(emptyView);
    }



    /**
     * Maps the type extra to the record type stored in HistoryFileBean; any other value yields an
     * empty string.
     */
    private String getType(String type){
        String t="";
        if("1".equalsIgnoreCase(type)){
            t="uncompress";
        }else if("2".equalsIgnoreCase(type)){
            t="compress";
        }else if("3".equalsIgnoreCase(type)){
            t="visit";
        }
        return t;
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    private String mPreviousPath;
    /**
     * Left empty: path changes reported through OnMenuClickedListener leave this list as it is.
     */
    @Override
    public void notifyPathChanged(String curDir) {
    }


    /**
     * Returns entries for path without updating the adapter; only needClear touches fileList. With
     * isStartScan it returns path's own entry. Otherwise it lists children that pass isNormalFile
     * and shouldShowFile, or falls back to path's own entry when listFiles returns null. A missing
     * path returns an empty list before any scroll state changes.
     */
    public ArrayList<FileInfo> onRefreshFileList(String path, boolean needClear,boolean isStartScan) {
        ArrayList<FileInfo> arrayLists = new ArrayList<>();
        final File file = new File(path);
        if (!file.exists()) {
            return arrayLists;
        }
        int scrollPos = computeScrollPosition(path);
        if (needClear) {
            fileList.clear();
        }
        boolean isRoot = false;
        File[] listFiles = file.listFiles();
        if(isStartScan){
            arrayLists.add(FileUtil.GetFileInfo(path));
        }else {
            if (listFiles != null) {
                for (File f : listFiles) {
                    final String absolutePath = f.getAbsolutePath();
                    if (!FileUtil.isNormalFile(absolutePath)) {
                        continue;
                    }
                    if (!FileUtil.shouldShowFile(absolutePath)) {
                        continue;
                    }
                    FileInfo fileInfo = FileUtil.GetFileInfo(f, true, isRoot);
                    if (fileInfo == null) {
                        continue;
                    }
                    arrayLists.add(fileInfo);
                }
            }else{
                //根据文件第一个跟路径获取数据
                arrayLists.add(FileUtil.GetFileInfo(path));
            }
        }

        final LinearLayoutManager mLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
        mLayoutManager.scrollToPositionWithOffset(scrollPos, 0);
        return arrayLists;
    }


    /**
     * Stack of ancestor paths, each with the first visible row saved when the list moved below it;
     * the deepest entry is last.
     */
    private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<>(0);

    /**
     * Returns the row to scroll to and stores path as mPreviousPath; the first call returns 0.
     * Moving deeper saves the current first visible row under the previous path and returns 0, or
     * returns that row when the top entry already holds it. Otherwise it pops: with stack [/a:3,
     * /a/b:5], previous /a/b/c and path /a, the loop stops at i = 1, returns 3 and removes both
     * entries.
     */
    private int computeScrollPosition(String path) {
        int firstVisiblePosition = 0;
        if (mPreviousPath != null) {
            if (!path.startsWith(mPreviousPath)) {
                int i = 0;
                for (; i < mScrollPositionList.size(); i++) {
                    if (path.startsWith(mScrollPositionList.get(i).getPath())) {
                        continue;
                    }
                    break;
                }
                firstVisiblePosition = i > 0 ? mScrollPositionList.get(i - 1).getPos() : 0;
                for (int j = mScrollPositionList.size() - 1; j >= i - 1 && j >= 0; j--) {
                    mScrollPositionList.remove(j);
                }
            }
            else {
                LinearLayoutManager mLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
                firstVisiblePosition = mLayoutManager.findFirstVisibleItemPosition();
                if(mScrollPositionList.size() == 0 || !mPreviousPath.equals(mScrollPositionList.get(mScrollPositionList.size() - 1).getPath())){
                    mScrollPositionList.add(new PathScrollPositionItem(mPreviousPath, firstVisiblePosition));
                    firstVisiblePosition = 0;
                } else {
                    mScrollPositionList.get(mScrollPositionList.size() - 1).setPos(firstVisiblePosition);
                }
            }
        }
        mPreviousPath = path;
        return firstVisiblePosition;
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.btnBack:{
                finish();
                break;
            }
            case R.id.tv_delete:{
                //清空数据
                LitePal.deleteAll(HistoryFileBean.class, "type like ?", getType(type));
                fileList.clear();
                mAdapter.replaceData(fileList);
                break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
