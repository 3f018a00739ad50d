/*
 * Connects a file list adapter and the hosting screen's edit-mode views to file actions: selecting
 * items, showing two popup menus, and renaming, deleting, sharing, moving, copying, compressing,
 * extracting and opening files. Selection lives in two places that must stay in step, the
 * checkFiles list and each FileInfo's selected flag, and item clicks, select-all, cancel and
 * delete update both. The constructor looks up views and wires clicks through the
 * OnMenuClickedListener, and setAdapter must follow before any list event, since most paths read
 * the adapter's data. Data reaches other screens through Intent extras, sticky EventBus events and
 * static fields of those screens, and much of the behaviour branches on the concrete type of the
 * hosting activity.
 */
package com.dravetix.seven_z.fileHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.dravetix.seven_z.File.Command;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.adapter.CateSectionAdapter;
import com.dravetix.seven_z.adapter.FileAdapter;
import com.dravetix.seven_z.adapter.PictureAdapter;
import com.dravetix.seven_z.adapter.VideoAdapter;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.callback.DialogClickListener;
import com.dravetix.seven_z.callback.FileOperationListener;
import com.dravetix.seven_z.callback.OnMenuClickedListener;
import com.dravetix.seven_z.dao.HistoryFileBean;
import com.dravetix.seven_z.event.CheckFilesEvent;
import com.dravetix.seven_z.event.DeleteRefreshFileEvent;
import com.dravetix.seven_z.ui.AddComFileActivity;
import com.dravetix.seven_z.ui.ComSetActivity;
import com.dravetix.seven_z.ui.FilePreviewActivity;
import com.dravetix.seven_z.ui.HistoryActivity;
import com.dravetix.seven_z.ui.ImageActivity;
import com.dravetix.seven_z.ui.ImageComQualityActivity;
import com.dravetix.seven_z.ui.ImageComSizeActivity;
import com.dravetix.seven_z.ui.MusicActivity;
import com.dravetix.seven_z.ui.PastFilePreviewActivity;
import com.dravetix.seven_z.ui.PhotoVIewActivity;
import com.dravetix.seven_z.ui.PreviewFileActivity;
import com.dravetix.seven_z.ui.SelectPathActivity;
import com.dravetix.seven_z.ui.UnComSetActivity;
import com.dravetix.seven_z.ui.VideoComActivity;
import com.dravetix.seven_z.ui.WaitComActivity;
import com.dravetix.seven_z.utils.AppUtils;
import com.dravetix.seven_z.utils.CompressMessageEvent;
import com.dravetix.seven_z.utils.CompressUtils;
import com.dravetix.seven_z.utils.ScreenUtils;
import com.dravetix.seven_z.weight.CustomDialog;
import com.dravetix.seven_z.weight.FileInfoDialog;
import com.dravetix.seven_z.weight.SelectCompressTypeDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the one click handler for the host's edit buttons and for the buttons of both popups,
 * dispatching on view id, and as the adapter's item click and long-click handler; it also
 * implements FileOperationListener so it can be handed to FileOperateHelper.
 */
public class FileViewInteractionHub implements View.OnClickListener,
        BaseQuickAdapter.OnItemClickListener,
        FileOperationListener,
        BaseQuickAdapter.OnItemLongClickListener {
    private final String LOG_TAG = "FileViewInteractionHub";
    /**
     * Selected sections in the order they were picked; the entry at index 0 drives every
     * single-file action (rename, info, extract, archive name). It is public and mutable, so
     * outside code that edits it must also update the matching selected flags and the count label.
     */
    public List<FileInfoSection> checkFiles = new ArrayList<>(0);
    /**
     * Created on the first showFilePop call from the file_menu layout and reused afterwards; each
     * action started from it dismisses it before running.
     */
    private PopupWindow filePopupWindow;
    /**
     * Created on the first showMoreMenuView call; btnRename, btnAttr and btnZip live inside it, so
     * the cases for those ids can dismiss it without a null check.
     */
    private PopupWindow popupWindow;
    public BaseActivity context;
    private OnMenuClickedListener listener;
    /**
     * Adapter position of the last item click, stored before the bounds check, so it may point
     * past the end of the data.
     */
    private int clickPos;
    /**
     * Null until setAdapter is called; getFileInfoSections, clearSelection, checkAll and
     * setEditStatus(false) all dereference it.
     */
    private BaseQuickAdapter adapter;

    /**
     * Hub-level edit flag set only by setEditStatus; each adapter type keeps its own edit flag,
     * and onItemClick reads that one instead.
     */
    private boolean isEdit;

    private Button btnZip, btnRename, btnAttr;
    private TextView btnCheckAll;
    private Button btn_rename, btn_uncompress;

    private View btnMore;
    /**
     * Current state of the select-all toggle; checkAll flips it, and clearSelection and
     * setEditStatus(false) reset it to false together with the button label.
     */
    private boolean checkAll;
    private TextView btnConfirm, img_more;
    private Button btn_compress;
    private LinearLayout btnUncompress;
    private View line_compress, line_uncompress;
    private LinearLayout btnFileDelete;
    /**
     * Type codes handed to showSelectCompressTypeDialog to choose the button labels and the target
     * screens.
     */
    private static final int FILE_TYPE_IMAGE = 1;
    private static final int FILE_TYPE_VIDEO = 2;
    /**
     * Built once on demand and reused; its click listeners are replaced on every
     * showSelectCompressTypeDialog call so they act on that call's paths.
     */
    private SelectCompressTypeDialog mSelectCompressTypeDialog;
    private View editMenuView;
    private View editTitleView;
    private LinearLayout previewBottomMenu;

    public boolean isEdit() {
        return isEdit;
    }

    public int getClickPos() {
        return clickPos;
    }

    /**
     * Built after the views are wired and given this hub, which implements FileOperationListener;
     * rename and delete go through it.
     */
    public final FileOperateHelper fileOperateHelper;
    /**
     * Never changed in this class; when false the more menu leaves btnZip unbound and shrinks to
     * 102dp high.
     */
    private boolean showCompress = true;
    private TextView tvPickCount;

    /**
     * Order matters: listener must be assigned first because initView and setListener look every
     * view up through it, and the views must exist before setListener attaches clicks to them.
     */
    public FileViewInteractionHub(BaseActivity activity, OnMenuClickedListener onMenuClickedListener) {
        listener = onMenuClickedListener;
        context = activity;
        initView();
        setListener();

        fileOperateHelper = new FileOperateHelper(this);
    }

    /**
     * Every lookup goes through listener.getViewById, so the hosting layout must contain each of
     * these ids; setListener calls methods on the results without null checks.
     */
    private void initView() {
        editMenuView = listener.getViewById(R.id.editMenuView);
        editTitleView = listener.getViewById(R.id.editTitleView);
        tvPickCount = (TextView) listener.getViewById(R.id.tvPickCount);
        btnMore = listener.getViewById(R.id.btnMore);
        btnCheckAll = (TextView) listener.getViewById(R.id.btnCheckAll);
        btnConfirm = (TextView) listener.getViewById(R.id.btnConfirm);
        img_more = (TextView) listener.getViewById(R.id.img_more);
        btnFileDelete = (LinearLayout) listener.getViewById(R.id.btnFileDelete);
        previewBottomMenu = (LinearLayout) listener.getViewById(R.id.previewBottomMenu);
        btnUncompress = (LinearLayout) listener.getViewById(R.id.btnUncompress);
    }

    private void setListener() {
        // btnCancel, btnPost, btnMove, btnCopy and btnDelete are fetched here and not kept in
        // fields; only their click handling is wired.
        listener.getViewById(R.id.btnCancel).setOnClickListener(this);
        btnCheckAll.setOnClickListener(this);
        listener.getViewById(R.id.btnPost).setOnClickListener(this);
        listener.getViewById(R.id.btnMove).setOnClickListener(this);
        listener.getViewById(R.id.btnCopy).setOnClickListener(this);
        listener.getViewById(R.id.btnDelete).setOnClickListener(this);

        btnMore.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        img_more.setOnClickListener(this);
        btnFileDelete.setOnClickListener(this);
        previewBottomMenu.setOnClickListener(this);
        btnUncompress.setOnClickListener(this);

        // Pick-style screens (adding files, choosing a path, the waiting list) show the confirm
        // button in place of the overflow button.
        if (context instanceof AddComFileActivity || context instanceof SelectPathActivity || context instanceof WaitComActivity) {
            btnConfirm.setVisibility(View.VISIBLE);
            img_more.setVisibility(View.GONE);
        }
        // The preview screen hides the overflow button; the confirm button's visibility is left as
        // its layout sets it.
        if (context instanceof PreviewFileActivity) {
            img_more.setVisibility(View.GONE);
        }
        // In the waiting list and preview screens the confirm button is relabelled as delete,
        // matching the delete call onClick makes for WaitComActivity.
        if (context instanceof WaitComActivity || context instanceof PreviewFileActivity) {
            btnConfirm.setText("删除");
        }
        // Choosing a path is single-select, so select-all and the pick count are hidden and the
        // path prompt is shown.
        if (context instanceof SelectPathActivity) {
            listener.getViewById(R.id.tv_choose_path).setVisibility(View.VISIBLE);
            btnCheckAll.setVisibility(View.GONE);
            tvPickCount.setVisibility(View.GONE);
        }
    }

    /**
     * Listeners on the incoming adapter are first set to null and then to this hub. Long-click,
     * and with it entry into edit mode by long press, is left off in PastFilePreviewActivity.
     */
    public void setAdapter(BaseQuickAdapter adapter) {
        adapter.setOnItemClickListener(null);
        adapter.setOnItemLongClickListener(null);
        this.adapter = adapter;
        adapter.setOnItemClickListener(this);
        if (!(context instanceof PastFilePreviewActivity)) {
            adapter.setOnItemLongClickListener(this);
        }
    }

    /**
     * Ids in snake_case come from the file_menu popup, btnRename, btnAttr and btnZip from the
     * more_menu popup, and the rest from the host layout; popup actions dismiss their popup first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_more:
                showFilePop();//打开文件操作面板
                break;
            case R.id.btn_rename:
                if (filePopupWindow != null && filePopupWindow.isShowing()) {
                    filePopupWindow.dismiss();
                }
                if (!isCheckListEmpty()) {
                    //文件重命名
                    renameFile();
                }
                break;
            case R.id.btn_compress:
                if (filePopupWindow != null && filePopupWindow.isShowing()) {
                    filePopupWindow.dismiss();
                }
                //压缩
                openCompressActivity();
                break;
            case R.id.btn_uncompress:
                if (filePopupWindow != null && filePopupWindow.isShowing()) {
                    filePopupWindow.dismiss();
                }
                //文件选择解压目录界面
                if (!isCheckListEmpty()) {
                    // Only the first selected file is extracted. The suggested target is a folder
                    // beside the archive named by Command.getFileName of the archive path, and
                    // both values go to UnComSetActivity as the srcfile and unrarPath extras.
                    File file = new File(getCheckFilePaths()[0]);
                    String path = file.getParentFile().getAbsolutePath() + "/" + Command.getFileName(file.getAbsolutePath());
                    Intent mintent = new Intent(context, UnComSetActivity.class);
                    mintent.putExtra("srcfile", file.getAbsolutePath());
                    mintent.putExtra("unrarPath", path);
                    context.startActivity(mintent);
                }
                break;
            case R.id.btn_move:
                if (filePopupWindow != null && filePopupWindow.isShowing()) {
                    filePopupWindow.dismiss();
                }
                //文件移动界面
                if (!isCheckListEmpty()) {
                    //文件移动
                    EventBus.getDefault().postSticky(new CheckFilesEvent(1, getCheckFiles()));
                    // The sticky CheckFilesEvent posted just before carries the selected FileInfos
                    // with mode 1 for move; being sticky, it is still delivered when
                    // PastFilePreviewActivity subscribes after it starts. Request code 100 lets
                    // the host react to the result.
                    context.startActivityForResult(new Intent(context, PastFilePreviewActivity.class), 100);
                }
                break;
            case R.id.btn_copy:
                if (filePopupWindow != null && filePopupWindow.isShowing()) {
                    filePopupWindow.dismiss();
                }
                if (!isCheckListEmpty()) {
                    //文件复制界面
                    EventBus.getDefault().postSticky(new CheckFilesEvent(2, getCheckFiles()));
                    // Same flow as move, with mode 2 for copy.
                    context.startActivityForResult(new Intent(context, PastFilePreviewActivity.class), 100);
                }
                break;
            case R.id.btn_send: {
                if (filePopupWindow != null && filePopupWindow.isShowing()) {
                    filePopupWindow.dismiss();
                }
                if (!isCheckListEmpty()) {
                    sendFiles();
                }
                break;
            }
            case R.id.btn_delete: {
                if (filePopupWindow != null && filePopupWindow.isShowing()) {
                    filePopupWindow.dismiss();
                }
                if (!isCheckListEmpty()) {
                    deleteFiles();
                }
                break;
            }
            case R.id.btnUncompress: {
                // Partial extraction inside the preview screen; there is no empty check in this
                // case, so the activity may receive a zero-length array.
                if (context instanceof PreviewFileActivity) {
                    ((PreviewFileActivity) context).unCompressPart(getCheckFilePaths());
                }
                break;
            }
            case R.id.btnCheckAll:
                checkAll();
                break;
            case R.id.btnAttr: {
                // btnAttr exists only inside popupWindow, so popupWindow is non-null when this
                // fires; showFileInfo reads checkFiles.get(0), and the more menu enables this
                // button only for exactly one selection.
                popupWindow.dismiss();
                showFileInfo();
                break;
            }
            case R.id.btnDelete: {
                if (!isCheckListEmpty()) {
                    deleteFiles();//删除
                }
                break;
            }
            case R.id.btnCancel:
                // setEditStatus(false) clears the flags, the list, the count and select-all; the
                // preview screen's bottom menu is hidden separately because setEditStatus does not
                // touch it.
                setEditStatus(false);
                if (context instanceof PreviewFileActivity) {
                    previewBottomMenu.setVisibility(View.GONE);
                }
                break;
            case R.id.btnConfirm: {
                if (!isCheckListEmpty()) {
                    // Returns the selected paths to the caller as the addScr extra with RESULT_OK.
                    if (context instanceof AddComFileActivity) {
                        Intent intent = new Intent();
                        intent.putExtra("addScr", getCheckFilePaths());
                        context.setResult(Activity.RESULT_OK, intent);
                        context.finish();
                    } else if (context instanceof SelectPathActivity) {
                        // SelectPathActivity.type, compared case-insensitively, decides which
                        // screen receives the first selected path through its static field; any
                        // other type just finishes without storing a path.
                        if (SelectPathActivity.type.equalsIgnoreCase("compress")) {
                            ComSetActivity.destpath = getCheckFilePaths()[0];
                        } else if (SelectPathActivity.type.equalsIgnoreCase("uncompress")) {
                            UnComSetActivity.unrarPath = getCheckFilePaths()[0];
                        }
                        context.finish();
                    } else if (context instanceof WaitComActivity) {
                        ((WaitComActivity) context).delete(getCheckFilePaths());
                        // Only the list is cleared here; the selected flags and the count label
                        // keep their values.
                        checkFiles.clear();
                    }
                }
                break;
            }
            case R.id.btnMore:
                // The more menu opens only with at least one selection; otherwise isCheckListEmpty
                // shows its toast.
                if (!isCheckListEmpty()) {
                    showMoreMenuView();//显示文件操作面板
                }
                break;
            case R.id.btnRename:
                // No empty check here: the more menu enables rename only for exactly one
                // selection, so checkFiles.get(0) exists when this runs.
                popupWindow.dismiss();
                renameFile();//重命名
                break;
            case R.id.btnZip: {
                // With a selection this shares through sendFiles and leaves at the inner break;
                // with none, isCheckListEmpty shows its toast and the file popup opens instead.
                popupWindow.dismiss();
                if (!isCheckListEmpty()) {
                    sendFiles();//分享文件
                    break;
                }
                showFilePop();
                break;
            }
            case R.id.btnMove:
                //文件移动界面
                if (!isCheckListEmpty()) {
                    //文件移动
                    EventBus.getDefault().postSticky(new CheckFilesEvent(1, getCheckFiles()));
                    context.startActivityForResult(new Intent(context, PastFilePreviewActivity.class), 100);
                }
                break;
            case R.id.btnCopy:
                if (!isCheckListEmpty()) {
                    //文件复制界面
                    EventBus.getDefault().postSticky(new CheckFilesEvent(2, getCheckFiles()));
                    context.startActivityForResult(new Intent(context, PastFilePreviewActivity.class), 100);
                }
                break;
            case R.id.btnPost: {
                if (!isCheckListEmpty()) {
                    //打包压缩
                    String destPath = new File(getCheckFiles().get(0).getFilePath()).getParent()
                            + "/" + getName(getCheckFilePaths()[0]) + ".zip";
                    String[] data = getCheckFilePaths();
                    openPackCompressActivity(destPath, data);
                }
                break;
            }
            case R.id.btnFileDelete: {
                // The preview screen deletes the checked paths itself, without the confirm dialog
                // that deleteFiles shows.
                if (context instanceof PreviewFileActivity) {
                    ((PreviewFileActivity) context).delete(getCheckFilePaths());
                }
                break;
            }
        }
    }

    /**
     * The popup and its buttons are built once; the button fields are kept because their enabled
     * state and visibility are recomputed on every show from the current selection.
     */
    private void showFilePop() {
        if (filePopupWindow == null) {
            View inflate = LayoutInflater.from(context).inflate(R.layout.file_menu, null, false);

            // 120dp wide with wrapped height, focusable, and with a background and outside touch
            // enabled so a tap outside dismisses it.
            filePopupWindow = new PopupWindow(inflate, (int) ScreenUtils.dip2px(120), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            filePopupWindow.setElevation(10);
            filePopupWindow.setBackgroundDrawable(context.getDrawable(R.drawable.pop_bg));
            filePopupWindow.setOutsideTouchable(true);
            filePopupWindow.setTouchable(true);
            filePopupWindow.setFocusable(true);

            Button btn_send, btn_move, btn_copy, btn_delete;
            btn_send = inflate.findViewById(R.id.btn_send);
            btn_move = inflate.findViewById(R.id.btn_move);
            btn_copy = inflate.findViewById(R.id.btn_copy);
            btn_rename = inflate.findViewById(R.id.btn_rename);
            btn_uncompress = inflate.findViewById(R.id.btn_uncompress);
            btn_compress = inflate.findViewById(R.id.btn_compress);
            line_compress = inflate.findViewById(R.id.line_compress);
            line_uncompress = inflate.findViewById(R.id.line_uncompress);
            btn_delete = inflate.findViewById(R.id.btn_delete);

            btn_send.setOnClickListener(this);
            btn_move.setOnClickListener(this);
            btn_copy.setOnClickListener(this);
            btn_rename.setOnClickListener(this);
            btn_compress.setOnClickListener(this);
            btn_uncompress.setOnClickListener(this);
            btn_delete.setOnClickListener(this);
        }
        // 重命名按钮置灰
        if (btn_rename != null) {
            // Rename is enabled for zero or one selection and disabled for two or more.
            if (checkFiles.size() > 1) {
                btn_rename.setEnabled(false);
            } else {
                btn_rename.setEnabled(true);
            }
        }
        if (context instanceof MusicActivity) {
            // In MusicActivity with activityExtra 101 the menu always offers extraction, enabled
            // only for a single selection; for any other extra value both buttons keep the
            // visibility they had from the previous show or the layout.
            if (((MusicActivity) context).activityExtra == 101 && btn_compress != null && btn_uncompress != null) {
                // 隐藏压缩按钮
                btn_compress.setVisibility(View.GONE);
                line_compress.setVisibility(View.GONE);
                btn_uncompress.setVisibility(View.VISIBLE);
                line_uncompress.setVisibility(View.VISIBLE);
                if (checkFiles.size() > 1) {
                    btn_uncompress.setEnabled(false);
                } else {
                    btn_uncompress.setEnabled(true);
                }
            }
        } else {
            // 更新菜单项
            if (canUnCompressFile()) {
                // 隐藏压缩按钮
                btn_compress.setVisibility(View.GONE);
                line_compress.setVisibility(View.GONE);
                btn_uncompress.setVisibility(View.VISIBLE);
                line_uncompress.setVisibility(View.VISIBLE);
            } else { // 显示压缩按钮
                btn_compress.setVisibility(View.VISIBLE);
                line_compress.setVisibility(View.VISIBLE);
                btn_uncompress.setVisibility(View.GONE);
                line_uncompress.setVisibility(View.GONE);
            }
        }
        // Anchored below img_more and raised by 10 pixels.
        filePopupWindow.showAsDropDown(img_more, 0, -10);
    }

    /**
     * True only for exactly one selected, non-null, non-folder item whose file name CompressUtils
     * accepts as an archive name; zero or several selections return false.
     */
    private boolean canUnCompressFile() {
        if (this.checkFiles.size() != 1) {
            return false;
        }
        FileInfoSection selectItem = checkFiles.get(0);
        if (selectItem.t == null || selectItem.t.isDir()) {
            return false;
        }
        String selectFilePath = selectItem.t.getFilePath();
        File selectFile = new File(selectFilePath);
        String fileName = selectFile.getName();
        return CompressUtils.checkCompressFileName(fileName);
    }

    /**
     * Folders keep their full name; files keep the text before the first dot, so a.tar.gz gives a
     * and report gives report, while .hidden gives an empty string because split yields an empty
     * first element.
     */
    private String getName(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            return file.getName();
        }

        if (file.getName().contains(".")) {
            return file.getName().split("\\.")[0];
        }

        return file.getName();
    }

    /**
     * Paths follow checkFiles order, so index 0 is the first selected file; no selection gives an
     * empty array.
     */
    public String[] getCheckFilePaths() {
        List<FileInfo> checkFiles = getCheckFiles();
        int length = checkFiles.size();
        String[] paths = new String[length];

        for (int i = 0; i < length; i++) {
            FileInfo file = checkFiles.get(i);
            paths[i] = file.getFilePath();
        }
        // Writes the count and the host to standard output on each call.
        System.out.println("----------getCheckFilePaths:" + length + ", " + context);
        return paths;
    }

    /**
     * A new list on each call, holding each section's FileInfo in selection order; a section with
     * a null t contributes null.
     */
    public List<FileInfo> getCheckFiles() {
        List<FileInfo> fileInfos = new ArrayList<>();
        for (FileInfoSection file : checkFiles) {
            fileInfos.add(file.t);
        }
        return fileInfos;
    }

    /**
     * Uses the first selected item. Its flag and the whole selection are cleared before the dialog
     * opens, while the FileInfo stays captured for the confirm callback.
     */
    private void showFileInfo() {
        FileInfo file = checkFiles.get(0).t;
        file.setSelected(false);//刷新数据源->取消选中状态
        clearSelection();
        long size = file.getFileSize();
        // Folder size comes from FileUtil.getDirSize on the path instead of the stored file size.
        if (file.isDir()) {
            size = FileUtil.getDirSize(file.getFilePath());
        }
        // The first argument is false only inside FilePreviewActivity; confirming elsewhere opens
        // FilePreviewActivity at the item's parent folder and finishes the current screen.
        FileInfoDialog dialog = FileInfoDialog.newDialog(!(context instanceof FilePreviewActivity),
                file.getFileName(),
                file.getFilePath(),
                FileUtil.formatDateString(context, file.getModifiedDate()),
                FileUtil.convertStorage(size));
        dialog.show(context, context.getSupportFragmentManager(), new DialogClickListener() {
            @Override
            public void onConfirmClicked(String content) {
                if (!(context instanceof FilePreviewActivity)) {
                    context.startActivity(new Intent(context, FilePreviewActivity.class).putExtra("path", new File(file.getFilePath()).getParent()));
                    context.finish();
                }
            }

            @Override
            public void onCancelClicked() {

            }
        });
    }

    /**
     * Resets the list, the count label and select-all and redraws the whole adapter; FileInfo
     * selected flags are not touched here, so callers reset them themselves, as showFileInfo does.
     */
    public void clearSelection() {//清空选中状态列表
        checkFiles.clear();
        setPickCountText(0);
        adapter.notifyDataSetChanged();
        checkAll = false;
        btnCheckAll.setText("全选");
    }

    /**
     * Renames the first selected item through an input dialog prefilled with its current name.
     */
    private void renameFile() {
        FileInfo file = checkFiles.get(0).t;
        CustomDialog customDialog = CustomDialog.newInputDialog("重命名", "输入新的名称", file.getFileName());
        customDialog.show(context, context.getSupportFragmentManager(), new DialogClickListener() {
            @Override
            public void onConfirmClicked(String content) {
                String filePath = new File(file.getFilePath()).getParent();
                // The new name is checked against the item's parent folder; on a clash the toast
                // shows and the dialog stays open, since the return skips dismiss.
                boolean isExist = FileUtil.isFileNameExist(filePath, content);
                if (isExist) {
                    context.showToast("文件名已存在");
                    return;
                }
                // On success the selection is cleared; on failure a toast shows and the selection
                // stays. The dialog closes in both cases.
                if (fileOperateHelper.rename(file, content)) {//刷新
                    clearSelection();
                } else {
                    context.showToast("重命名失败");
                }
                customDialog.dismiss();
            }

            @Override
            public void onCancelClicked() {

            }
        });
    }

    /**
     * Hands the paths to MediaScannerConnection.scanFile with no MIME types and no callback, so
     * the media store rescans them.
     */
    private void notifyFileSystemChanged(List<String> paths) {
        String[] pathArray = new String[paths.size()];
        paths.toArray(pathArray);
        MediaScannerConnection.scanFile(context, pathArray, null, null);
    }

    /**
     * The popup is built once: 134dp wide, 142dp high with the share item or 102dp without, and
     * the transparent ColorDrawable background with outside touch lets a tap outside dismiss it.
     */
    private void showMoreMenuView() {
        if (popupWindow == null) {
            int windowHeight = (int) ScreenUtils.dip2px(142);
            View inflateView = LayoutInflater.from(context).inflate(R.layout.more_menu, null, false);
            btnRename = inflateView.findViewById(R.id.btnRename);
            btnAttr = inflateView.findViewById(R.id.btnAttr);
            btnRename.setOnClickListener(this);

            if (showCompress) {
                btnZip = inflateView.findViewById(R.id.btnZip);
                btnZip.setVisibility(View.VISIBLE);
                btnZip.setOnClickListener(this);
            } else {
                windowHeight = (int) ScreenUtils.dip2px(102);
            }

            btnAttr.setOnClickListener(this);
            popupWindow = new PopupWindow(inflateView, (int) ScreenUtils.dip2px(134), windowHeight, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
        }
        // Shown first, then the items are enabled by selection size: none turns all off, one turns
        // all on, several leave only btnZip on.
        popupWindow.showAsDropDown(btnMore, 0, 0);

        if (checkFiles.isEmpty()) {
            btnAttr.setEnabled(false);
            btnRename.setEnabled(false);
            if (showCompress) {
                btnZip.setEnabled(false);
            }
        } else if (checkFiles.size() == 1) {
            btnAttr.setEnabled(true);
            btnRename.setEnabled(true);
            if (showCompress) {
                btnZip.setEnabled(true);
            }
        } else if (checkFiles.size() > 1) {
            btnAttr.setEnabled(false);
            btnRename.setEnabled(false);
            if (showCompress) {
                btnZip.setEnabled(true);
            }
        }
    }

    /**
     * After confirmation, deletes all selected files through fileOperateHelper.Delete; when it
     * returns false the list, events and selection stay unchanged.
     */
    private void deleteFiles() {
        CustomDialog customDialog = CustomDialog.newDialog("确定删除选中的文件吗?");
        customDialog.show(context, context.getSupportFragmentManager(), new DialogClickListener() {
            @Override
            public void onConfirmClicked(String content) {
                ArrayList<FileInfo> files = new ArrayList<>();
                for (FileInfoSection file :
                        checkFiles) {
                    files.add(file.t);
                }
                boolean del = fileOperateHelper.Delete(files);//删除文件

                if (del) {
                    // Removes the deleted sections from the adapter's data list; the adapter is
                    // redrawn only by the clearSelection call below.
                    getFileInfoSections().removeAll(checkFiles);
                    CompressMessageEvent.DeleteFileMessageEvent deleteFileMessageEvent = new CompressMessageEvent.DeleteFileMessageEvent();
                    // The event holds the checkFiles list itself, not a copy, so the
                    // clearSelection call below empties the same list that subscribers were given.
                    deleteFileMessageEvent.fileList = checkFiles;
                    EventBus.getDefault().post(deleteFileMessageEvent);
                    EventBus.getDefault().post(new DeleteRefreshFileEvent());
                    // In ImageActivity the selection list, count and select-all state are left as
                    // they are after deletion.
                    if (!(context instanceof ImageActivity)) {
                        clearSelection();//刷新
                    }
                }
                customDialog.dismiss();
            }

            @Override
            public void onCancelClicked() {

            }
        });
    }

    /**
     * Returns true and shows a toast when nothing is selected; callers rely on this for the
     * message.
     */
    private boolean isCheckListEmpty() {
        if (!checkFiles.isEmpty()) {
            return false;
        }
        context.showToast("请选择文件");
        return true;
    }

    /**
     * Any selected folder or null item aborts with a toast before anything else, and more than one
     * file is refused, so only a single plain file is ever shared.
     */
    private void sendFiles() {
        ArrayList<FileInfo> files = new ArrayList<>();
        for (FileInfoSection file : checkFiles) {
            if (file.t != null && !file.t.isDir()) {
                files.add(file.t);
            } else {
                context.showToast("不能发送文件夹");
                return;
            }
        }
        if (files.size() > 1) {
            context.showToast("只能分享单个文件");
            return;
        }
        // A null intent from IntentBuilder means nothing is started; exceptions from
        // startActivity, such as no app handling the share, are logged and dropped.
        Intent intent = IntentBuilder.buildSendFile(context, files);//构造分享意图
        if (intent != null) {
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                Log.e(LOG_TAG, "fail to view file: " + e.toString());
            }
        }
    }

    /**
     * The adapter's data list; setAdapter must have been called first.
     */
    public List<FileInfoSection> getFileInfoSections() {//返回数据源
        return adapter.getData();
    }

    /**
     * Each press flips checkAll and rebuilds the list from every non-header section, setting its
     * flag to the new state. When turning off, the list is emptied after the redraw, so with 5
     * files under 2 headers the count reads 5, then 0 on the next press.
     */
    private void checkAll() {//全选
        checkAll = !checkAll;
        checkFiles.clear();
        for (FileInfoSection file : getFileInfoSections()) {
            if (file.isHeader) {
                continue;
            }
            file.t.setSelected(checkAll);//刷新数据源->设置选中状态
            checkFiles.add(file);
        }
        adapter.notifyDataSetChanged();
        if (!checkAll) {//设置选中状态列表
            checkFiles.clear();
        }
        setPickCountText(checkFiles.size());
        btnCheckAll.setText(checkAll ? "全不选" : "全选");
    }

    /**
     * For 3 the label reads (已选择3项).
     */
    private void setPickCountText(int count) {
        tvPickCount.setText("(已选择" + count + "项)");
    }

    @Override
    public void onFileChanged(List<String> paths) {//文件改变->重新扫描
        notifyFileSystemChanged(paths);	//刷新
    }


    @Override
    public void onFinish() {
    }

    /**
     * The adapter must be a BaseSectionQuickAdapter or the cast throws; positions at or past the
     * data size return early after clickPos is stored.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        clickPos = position;
        BaseSectionQuickAdapter baseSectionQuickAdapter = (BaseSectionQuickAdapter) adapter;
        if (position >= getFileInfoSections().size()) {
            return;
        }

        List<FileInfoSection> fileInfoSections = baseSectionQuickAdapter.getData();
        FileInfoSection fileInfoSection = fileInfoSections.get(position);

        // History screen: assumes a FileAdapter, toggles selection in edit mode, and otherwise
        // opens folders in FilePreviewActivity and files that still exist; it returns before the
        // visit record below.
        if (context instanceof HistoryActivity) {
            if (((FileAdapter) adapter).isEdit()) {
                boolean isCheck = fileInfoSection.t.isSelected();
                fileInfoSection.t.setSelected(!isCheck);//更新数据源

                if (isCheck) {
                    checkFiles.remove(fileInfoSection);
                } else {
                    checkFiles.add(fileInfoSection);
                }

                adapter.notifyItemChanged(position);// 刷新
                setPickCountText(checkFiles.size());

            } else {
                if (fileInfoSection.t.isDir()) {
                    String path = fileInfoSection.t.getFilePath();//返回路径
                    Intent newIntent = new Intent(context, FilePreviewActivity.class);
                    newIntent.putExtra("path", path);
                    context.startActivity(newIntent);
                } else {
                    String filePath = fileInfoSection.t.getFilePath();
                    File file = new File(filePath);
                    if (file.exists())
                        openFile(filePath);
                }
            }
            return;
        }

        // Header taps change nothing here but still reach the visit record when their t is
        // non-null. The four adapter branches share one toggle pattern: flip the flag, add or
        // remove the section, redraw the row and refresh the count.
        if (!fileInfoSection.isHeader) {
            if (adapter instanceof CateSectionAdapter) {
                if (((CateSectionAdapter) adapter).isEdit()) {
                    boolean isCheck = fileInfoSection.t.isSelected();
                    fileInfoSection.t.setSelected(!isCheck);//更新数据源
                    if (isCheck) {
                        checkFiles.remove(fileInfoSection);
                    } else {
                        checkFiles.add(fileInfoSection);
                    }
                    adapter.notifyItemChanged(position);// 刷新
                    setPickCountText(checkFiles.size());
                } else {//打开文件
                    openFile(fileInfoSection.t.getFilePath());
                }
            } else if (adapter instanceof VideoAdapter) {
                if (((VideoAdapter) adapter).isEdit()) {
                    boolean isCheck = fileInfoSection.t.isSelected();
                    fileInfoSection.t.setSelected(!isCheck);//更新数据源
                    if (isCheck) {
                        checkFiles.remove(fileInfoSection);
                    } else {
                        checkFiles.add(fileInfoSection);
                    }
                    adapter.notifyItemChanged(position);// 刷新
                    setPickCountText(checkFiles.size());
                } else {//打开文件
                    openFile(fileInfoSection.t.getFilePath());
                }
            } else if (adapter instanceof PictureAdapter) {
                if (((PictureAdapter) adapter).isEdit()) {
                    boolean isCheck = fileInfoSection.t.isSelected();
                    fileInfoSection.t.setSelected(!isCheck);//更新数据源
                    if (isCheck) {
                        checkFiles.remove(fileInfoSection);
                    } else {
                        checkFiles.add(fileInfoSection);
                    }
                    adapter.notifyItemChanged(position);// 刷新
                    setPickCountText(checkFiles.size());
                } else {//打开文件
                    openFile(fileInfoSection.t.getFilePath());
                }
            } else if (adapter instanceof FileAdapter) {
                if (((FileAdapter) adapter).isEdit()) {
                    // Path picking is single-select: tapping the selected item clears it; tapping
                    // another clears every selected row, redrawing those rows, resets flags on all
                    // other rows, then selects the tapped one.
                    if (context instanceof SelectPathActivity) {
                        // 如果是单选，则需要取消跟当前选项不一样的选项
                        if (fileInfoSection.t.isSelected()) {
                            fileInfoSection.t.setSelected(false);
                            checkFiles.remove(fileInfoSection);
                        } else {
                            List<FileInfoSection> data = baseSectionQuickAdapter.getData();
                            for (int i = 0; i < data.size(); i++) {
                                if (checkFiles.contains(data.get(i))) {
                                    checkFiles.remove(data.get(i));
                                    data.get(i).t.setSelected(false);
                                    adapter.notifyItemChanged(i);
                                } else {
                                    data.get(i).t.setSelected(false);
                                }
                            }
                            fileInfoSection.t.setSelected(true);
                            checkFiles.add(fileInfoSection);
                        }
                    } else {
                        boolean isCheck = fileInfoSection.t.isSelected();
                        fileInfoSection.t.setSelected(!isCheck);//更新数据源
                        if (isCheck) {
                            checkFiles.remove(fileInfoSection);
                        } else {
                            checkFiles.add(fileInfoSection);
                        }
                    }
                    adapter.notifyItemChanged(position);// 刷新
                    setPickCountText(checkFiles.size());
                } else {//打开文件
                    if (fileInfoSection.t.isDir()) {
                        // Folders open in place through the listener instead of a new screen.
                        listener.notifyPathChanged(fileInfoSection.t.getFilePath());
                    } else {
                        // In the waiting list and paste-target screens taps on files do nothing,
                        // and returning here also skips the visit record.
                        if (context instanceof WaitComActivity || context instanceof PastFilePreviewActivity) {
                            return;
                        } else {
                            openFile(fileInfoSection.t.getFilePath());
                        }
                    }
                }
            }
        }

        // Every tap that reaches here, selection toggles in edit mode included, records a visit;
        // saveOrUpdate is given the path and the visit type as its match condition, so repeated
        // visits to a path target the same record.
        if (fileInfoSection != null && fileInfoSection.t != null) {
            HistoryFileBean bean = new HistoryFileBean();
            bean.setFilePath(fileInfoSection.t.getFilePath());
            bean.setType("visit");
            bean.setVisitTime(System.currentTimeMillis());
            bean.saveOrUpdate("filePath=? and type=?", fileInfoSection.t.getFilePath(), "visit");
        }
    }

    /**
     * Puts whichever adapter type is in use into edit mode and shows the edit title; the pressed
     * item itself is not selected. Returning true consumes the press.
     */
    @Override
    public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter instanceof CateSectionAdapter) {
            ((CateSectionAdapter) adapter).setEdit(true);
        } else if (adapter instanceof VideoAdapter) {
            ((VideoAdapter) adapter).setEdit(true);
        } else if (adapter instanceof PictureAdapter) {
            ((PictureAdapter) adapter).setEdit(true);
        } else if (adapter instanceof FileAdapter) {
            ((FileAdapter) adapter).setEdit(true);
        }

        setEditStatus(true);

        // Pick-style and preview screens hide the edit action menu; the preview screen shows its
        // own bottom menu instead.
        if (context instanceof SelectPathActivity || context instanceof AddComFileActivity || context instanceof PreviewFileActivity) {
            editMenuView.setVisibility(View.GONE);
        }

        if (context instanceof PreviewFileActivity) {
            previewBottomMenu.setVisibility(View.VISIBLE);
        }
        return true;
    }

    //文件打开->用第三方支持的应用打开
    private void openFile(String filePath) {
        // Checks run in order and the first match wins: archive names on the full path, then
        // document, pdf, video, audio, html and image extensions on the lowercased name, then a
        // generic viewer through IntentBuilder. Any exception is printed and the tap does nothing.
        try {
            final File file = new File(filePath);
            if (CompressUtils.checkCompressFileName(filePath)) {
                AppUtils.openZip(context, filePath);
            } else if (getDocType(file.getName())) {
                AppUtils.openFileByType(context, file.getAbsolutePath(), "doc");
            }else if (TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "pdf")) {
                AppUtils.openFileByType(context, file.getAbsolutePath(), "pdf");
            } else if (TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "mp4")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "3gp")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "mkv")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "avi")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "flv")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "rmvb")
            ) {
                AppUtils.openFileByType(context, file.getAbsolutePath(), "video");
            } else if (TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "mp3")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "flac")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "wav")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "amr")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "m4a")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "aac")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "wma")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "mpeg")
                    || TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "wave")) {
                AppUtils.openFileByType(context, file.getAbsolutePath(), "music");
            } else if (TextUtils.equals(FileUtil.getExtFromFilename(file.getName().toLowerCase()), "html")) {
                AppUtils.openFileByType(context, file.getAbsolutePath(), "html");
            } else if (getImgType(file.getName().toLowerCase())) {
                PhotoVIewActivity.show(context, file.getAbsolutePath());
            } else {
                IntentBuilder.viewFile(context, filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches png, jpg and jpeg only, with gif and bmp left out; callers in this class pass a
     * lowercased name.
     */
    public static boolean getImgType(String path) {
        String[] imgeArray = {"png", "jpg", "jpeg"};
        for (String format : imgeArray) {
            if (TextUtils.equals(FileUtil.getExtFromFilename(path), format)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowercases the name before taking its extension, so callers need not.
     */
    public static boolean getDocType(String path) {
        String[] docArray = {"txt", "doc", "pptx", "ppt", "xlsx", "xls", "docx", "epub", "dwg", "chm", "ofd"};
        for (String format : docArray) {
            if (TextUtils.equals(FileUtil.getExtFromFilename(path.toLowerCase()), format)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turning on only shows the edit title; nothing here shows editMenuView. Turning off hides
     * both bars, clears every non-header flag, takes the adapter out of edit mode and resets
     * select-all, the list and the count; neither branch redraws the adapter here.
     */
    public void setEditStatus(boolean st) {//设置编辑状态
        isEdit = st;
        if (isEdit) {
            editTitleView.setVisibility(View.VISIBLE);
        } else {

            editMenuView.setVisibility(View.GONE);
            editTitleView.setVisibility(View.GONE);
            for (FileInfoSection file : getFileInfoSections()) {
                if (file.isHeader) {
                    continue;
                }
                file.t.setSelected(false);//更新数据源
            }
            if (adapter instanceof CateSectionAdapter) {
                ((CateSectionAdapter) adapter).setEdit(false);
            }
            if (adapter instanceof VideoAdapter) {
                ((VideoAdapter) adapter).setEdit(false);
            }
            if (adapter instanceof PictureAdapter) {
                ((PictureAdapter) adapter).setEdit(false);
            }
            if (adapter instanceof FileAdapter) {
                ((FileAdapter) adapter).setEdit(false);
            }

            checkAll = false;
            btnCheckAll.setText("全选");
            checkFiles.clear();
            setPickCountText(0);
        }
    }

    /**
     * Chooses between the compress-type dialog and plain packing. A single png, jpg or jpeg goes
     * to the image dialog and a single mp4, 3gp or mkv to the video dialog; otherwise the
     * several-file image check below runs.
     */
    private void openCompressActivity() {
        if (!isCheckListEmpty()) {
            //文件选择目录界面
            String destPath = new File(getCheckFiles().get(0).getFilePath()).getParent()
                    + "/" + getName(getCheckFilePaths()[0]) + ".zip";
            String[] selectFiles = getCheckFilePaths();
            if (checkFiles.size() == 1) {
                String fileName = checkFiles.get(0).t.getFileName();
                // 图片
                if (getImgType(fileName.toLowerCase())) {
                    showSelectCompressTypeDialog(FILE_TYPE_IMAGE, destPath, selectFiles);
                    return;
                }
                // 视频
                if (isVideoType(fileName.toLowerCase())) {
                    showSelectCompressTypeDialog(FILE_TYPE_VIDEO, destPath, selectFiles);
                    return;
                }
            }
            // 多张图片
            List<String> pathList = new ArrayList<>(selectFiles.length);
            // gif and bmp count as images for the all-images test but are left out of pathList, so
            // they are never sent to image compression.
            String[] imgeArray = {"png", "jpg", "jpeg", "gif", "bmp"};
            boolean isAllImgType = true;
            for (int i = 0; i < checkFiles.size(); i++) {
                String fileName = checkFiles.get(i).t.getFileName().toLowerCase();
                boolean isImgType = false;
                for (int j = 0; j < imgeArray.length; j++) {
                    if (TextUtils.equals(FileUtil.getExtFromFilename(fileName), imgeArray[j])) {
                        isImgType = true;
                        if (!"gif".equals(imgeArray[j]) && !"bmp".equals(imgeArray[j])) {
                            pathList.add(selectFiles[i]);
                        }
                        break;
                    }
                }
                // Overwritten on each pass, but the loop stops at the first non-image, so it ends
                // true only when every file matched.
                isAllImgType = isImgType;
                if (!isImgType) {
                    break;
                }
            }
            // Examples: a.png, b.gif, c.jpg gives pathList a.png, c.jpg and the image dialog with
            // two paths; a single a.gif gives an empty pathList and plain packing; a.png with
            // b.txt also packs.
            if (isAllImgType && !pathList.isEmpty()) {
                showSelectCompressTypeDialog(FILE_TYPE_IMAGE, destPath, pathList.toArray(new String[pathList.size()]));
                return;
            }
            openPackCompressActivity(destPath, selectFiles);
        }
    }

    /**
     * @param type     文件类型，图片或者视频
     * @param destPath 压缩文件路径
     * @param srcPaths 源文件路径
     */
    private void showSelectCompressTypeDialog(int type, final String destPath, final String[] srcPaths) {
        // Created once and reused; each call replaces all listeners so they act on this call's
        // destPath and srcPaths.
        if (mSelectCompressTypeDialog == null) {
            mSelectCompressTypeDialog = new SelectCompressTypeDialog(context);
        }

        // The pack option is always offered and opens the packing screen with the given paths.
        mSelectCompressTypeDialog.setOnPackCompressClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectCompressTypeDialog.dismiss();
                openPackCompressActivity(destPath, srcPaths);
            }
        });

        // Labels for the size button: video uses size_compress and hides the quality option. A
        // single image uses measure_compress and also shows the quality option. Several images hide
        // the quality option and use the default quality_compress label. Any other type passes 0.
        int sizeCompress = R.string.quality_compress;
        if (type == FILE_TYPE_VIDEO) {
            sizeCompress = R.string.size_compress;
            mSelectCompressTypeDialog.setQualityCompressTextVisibility(View.GONE);
        } else if (type == FILE_TYPE_IMAGE) {
            int length = srcPaths.length;
            if (length == 1) { //单张
                mSelectCompressTypeDialog.setQualityCompressTextVisibility(View.VISIBLE);
                // Quality compression is offered only for a single image.
                mSelectCompressTypeDialog.setOnQualityCompressClickListener(R.string.quality_compress, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectCompressTypeDialog.dismiss();
                        ImageComQualityActivity.startMe(context, srcPaths);
                    }
                });
                sizeCompress = R.string.measure_compress;
            } else { //多张
                mSelectCompressTypeDialog.setQualityCompressTextVisibility(View.GONE);
            }
        } else {
            sizeCompress = 0;
        }

        // Image tap: one path goes to size compression, several go to quality compression with all
        // paths. Video tap opens video compression with the first path. For any other type the tap
        // only dismisses.
        mSelectCompressTypeDialog.setOnSizeCompressClickListener(sizeCompress, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectCompressTypeDialog.dismiss();
                if (type == FILE_TYPE_IMAGE) {
                    if (srcPaths.length == 1) {
                        ImageComSizeActivity.startMe(context, srcPaths[0]);
                    } else {
                        ImageComQualityActivity.startMe(context, srcPaths);
                    }
                } else if (type == FILE_TYPE_VIDEO) {
                    VideoComActivity.startMe(context, srcPaths[0]);
                }
            }
        });
        // Shown only while the activity is not finishing, and not shown again if it is already
        // visible.
        if (!context.isFinishing()) {
            if (!mSelectCompressTypeDialog.isShowing()) {
                mSelectCompressTypeDialog.show();
            }
        }
    }

    /**
     * 根据文件扩展名判断是否是视频文件
     */
    private boolean isVideoType(String fileName) {
        // Only mp4, 3gp and mkv, fewer than the video extensions openFile recognises; the caller
        // lowercases the name.
        String[] videoArray = {"mp4", "3gp", "mkv"};
        for (String format : videoArray) {
            if (TextUtils.equals(FileUtil.getExtFromFilename(fileName), format)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The packing screen gets only the archive path as an extra; the source paths follow in a
     * sticky event, which stays available after startActivity returns so ComSetActivity can still
     * receive it when it subscribes.
     */
    private void openPackCompressActivity(String destPath, String[] data) {
        Intent intent = new Intent(context, ComSetActivity.class);
        intent.putExtra("destpath", destPath);
        context.startActivity(intent);
        CompressMessageEvent.TransactionDataMessageEvent dataMessageEvent = new CompressMessageEvent.TransactionDataMessageEvent();
        dataMessageEvent.data = data;
        EventBus.getDefault().postSticky(dataMessageEvent);
    }
}
