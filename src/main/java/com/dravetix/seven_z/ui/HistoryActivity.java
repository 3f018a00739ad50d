/*
 * Shows one kind of history, chosen by the "type" extra (uncompress, compress or visit), as a
 * sectioned file list. init reads the matching HistoryFileBean rows from the last seven days,
 * newest first. It turns each stored path into a FileInfo through onRefreshFileList, deletes
 * database rows whose file no longer exists, and hands the grouped result to a FileAdapter that is
 * also given to a FileViewInteractionHub. The toolbar delete action removes every stored row of
 * the current type and empties the list.
 */
package com.dravetix.seven_z.ui;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yingyongduoduo.ad.ADControl;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.adapter.FileAdapter;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.callback.OnMenuClickedListener;
import com.dravetix.seven_z.dao.HistoryFileBean;
import com.dravetix.seven_z.fileHelper.FileInfo;
import com.dravetix.seven_z.fileHelper.FileInfoSection;
import com.dravetix.seven_z.fileHelper.FileUtil;
import com.dravetix.seven_z.fileHelper.FileViewInteractionHub;
import com.dravetix.seven_z.fileHelper.PathScrollPositionItem;
import com.dravetix.seven_z.utils.PictureUtils;
import com.dravetix.seven_z.weight.SimpleToolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class HistoryActivity extends BaseActivity implements OnMenuClickedListener {
    public static final int REQUEST_CODE = 101;
    private SimpleToolbar toolBar;
    private FileAdapter mAdapter;
    private RecyclerView rv;
    /**
     * Rows bound to mAdapter; init fills it once, the toolbar delete clears it, and
     * onRefreshFileList clears it when needClear is true.
     */
    private ArrayList<FileInfoSection> fileList = new ArrayList<>(0);
    /**
     * Flat FileInfo list collected from all history rows before it is turned into sections for
     * fileList.
     */
    private ArrayList<FileInfo> arrayLists = new ArrayList<>();
    private String type;
    private ArrayList<PathScrollPositionItem> mScrollPositionList = new ArrayList<>(0);
    private String mPreviousPath;
    private TextView tv_notice;
    private FileViewInteractionHub fileViewInteractionHub;


    @Override
    public void init() {
        // The extra may be absent; every comparison below puts the literal first, so a null type
        // matches no branch and leaves the titles and texts unset.
        type = getIntent().getStringExtra("type");
        toolBar = findViewById(R.id.toolBar);
        tv_notice = findViewById(R.id.tv_notice);
        adControl = new ADControl();
        // Inflated without a parent so it can be handed to the adapter as its empty view; its text
        // is set per type below.
        View emptyView = getLayoutInflater().inflate(R.layout.no_file, null);
        TextView tv_empty = emptyView.findViewById(R.id.tv_empty);
        if ("1".equalsIgnoreCase(type)) {
            toolBar.setMainTitle("解压历史");
            tv_notice.setText("解压包操作记录");
            tv_empty.setText("未解压过任何文件");
        } else if ("2".equalsIgnoreCase(type)) {
            toolBar.setMainTitle("压缩历史");
            tv_notice.setText("压缩操作记录");
            tv_empty.setText("未压缩过任何文件");
        } else if ("3".equalsIgnoreCase(type)) {
            toolBar.setMainTitle("访问历史");
            tv_notice.setText("访问历史列表(显示最近一周内的访问记录)");
            tv_empty.setText("未浏览过任何文件");
        }
        toolBar.setHistoryDelete(this);
        toolBar.setBackClickListener(this);
        rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new FileAdapter(fileList);
        mAdapter.hideFileNum(true);
        rv.setAdapter(mAdapter);
        mAdapter.bindToRecyclerView(rv);
        mAdapter.setHideDirView(true);
        // Cut-off for the query: 7 * 24 * 3600 * 1000 = 604,800,000 ms before now, which still
        // fits in an int before it is widened to long. The same window applies to all three types,
        // not only to visit history.
        long weekLastTimeMillis = System.currentTimeMillis() - 7 * 24 * 3600 * 1000;
        // The cut-off is passed as a string parameter; rows come back newest first, so arrayLists
        // is built in descending visit order.
        List<HistoryFileBean> list = LitePal.where("type=? and visitTime > ?", getType(type), String.valueOf(weekLastTimeMillis)).order("visitTime desc").find(HistoryFileBean.class);
        for (HistoryFileBean bean : list) {
            // is_file is true, so each stored path yields a single FileInfo even when it names a
            // directory, while a path that no longer exists yields an empty list.
            ArrayList<FileInfo> fileInfoArrayList = onRefreshFileList(bean.getFilePath(), false, true, bean.getVisitTime());
            if (fileInfoArrayList == null || fileInfoArrayList.isEmpty()) {
                // For a stale entry, every row of this type with the same path is deleted, so
                // duplicates of a vanished file go too, and nothing is shown for it.
                LitePal.deleteAll(HistoryFileBean.class, "type=? and  filePath=?", getType(type), bean.getFilePath());
            } else {
                arrayLists.addAll(fileInfoArrayList);
            }
        }
        fileList.addAll(PictureUtils.pickGroup2(arrayLists));
        mAdapter.replaceData(fileList);
        if (fileList.size() == 0) {
            mAdapter.setEmptyView(emptyView);
        }
        fileViewInteractionHub = new FileViewInteractionHub(this, this);
        fileViewInteractionHub.setAdapter(mAdapter);
        mAdapter.setEmptyView(emptyView);
    }

    /**
     * Maps the intent type to the value stored in HistoryFileBean.type: "1" to uncompress, "2" to
     * compress, "3" to visit, ignoring case; null or any other value falls through to the final
     * return.
     */
    private String getType(String type) {
        if ("1".equalsIgnoreCase(type)) {
            return "uncompress";
        } else if ("2".equalsIgnoreCase(type)) {
            return "compress";
        } else if ("3".equalsIgnoreCase(type)) {
            return "visit";
        }
        return "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd(findViewById(R.id.adLinearLayout), this);
    }

    /**
     * Builds FileInfo entries for path, stamping each with time. When is_file is true, or
     * listFiles returns null as it does for a plain file, the result is one entry for path itself.
     * Otherwise it lists the directory's direct children, keeps those accepted by both
     * FileUtil.isNormalFile and shouldShowFile, and skips null results. A missing path returns an
     * empty list, which init treats as a stale record.
     */
    public ArrayList<FileInfo> onRefreshFileList(String path, boolean needClear, boolean is_file, long time) {
        ArrayList<FileInfo> lFileList = new ArrayList<>();
        File f = new File(path);
        if (!f.exists()) {
            return lFileList;
        }
        // needClear clears the shared section list, not the returned list.
        if (needClear) {
            fileList.clear();
        }
        File[] files = f.listFiles();
        if (is_file) {

            FileInfo lFileInfo = FileUtil.GetFileInfo(path, time);
            lFileList.add(lFileInfo);
        } else if (files != null) {
            for (File file : files) {
                String absolutePath = file.getAbsolutePath();
                if (FileUtil.isNormalFile(absolutePath) && FileUtil.shouldShowFile(absolutePath)) {
                    FileInfo lFileInfo = FileUtil.GetFileInfo(file, true, false, time);
                    if (lFileInfo != null)
                        lFileList.add(lFileInfo);
                }
            }
        } else {
            FileInfo lFileInfo = FileUtil.GetFileInfo(path, time);
            lFileList.add(lFileInfo);
        }
        return lFileList;
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.tv_delete:
                // Deletes all rows of this type, including those older than the seven-day window
                // that were never shown, then empties the visible list.
                LitePal.deleteAll(HistoryFileBean.class, "type=?", getType(type));
                fileList.clear();
                mAdapter.replaceData(fileList);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private int computeScrollPosition(String path) {
        int pos = 0;
        if (mPreviousPath == null) {
            // This is the initial case: We're on the root directory.
        } else if (path.startsWith(mPreviousPath)) {
            // When we are going deeper, push the scroll position of the
            // parent directory to the stack.
            LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
            int currentPos = layoutManager.findFirstVisibleItemPosition();
            if (mScrollPositionList.size() == 0
                    || !(mPreviousPath
                    .equals(mScrollPositionList.get(mScrollPositionList.size() - 1)
                            .getPath())))
                mScrollPositionList
                        .add(new PathScrollPositionItem(mPreviousPath, currentPos));
            else {
                mScrollPositionList
                        .get(mScrollPositionList.size() - 1).setPos(currentPos);
                pos = currentPos;
            }
        } else {
            // When we are going back to parent directories, try to leverage
            // existing stack elements, and pop those that are no longer useful.
            int i = 0;
            for (; i < mScrollPositionList.size(); ++i) {
                if (!path.startsWith(mScrollPositionList.get(i).getPath())) {
                    break;
                }
            }
            if (i > 0) {
                pos = mScrollPositionList.get(i - 1).getPos();
            }
            for (int j = mScrollPositionList.size() - 1; j >= i - 1; --j) {
                if (j < 0) {
                    break;
                }
                mScrollPositionList.remove(j);
            }
        }
        mPreviousPath = path;
        return pos;
    }

    @Override
    public View getViewById(int id) {
        return findViewById(id);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_transfer_record;
    }

    @Override
    public void notifyPathChanged(String paths) {


    }

}
