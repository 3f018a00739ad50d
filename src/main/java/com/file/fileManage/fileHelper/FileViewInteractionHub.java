/*
 * Connects a file list screen's edit bar, popup menus and list adapter to file actions: open,
 * select, move, copy, send, rename, delete, compress and uncompress. The host activity supplies
 * its views through OnMenuClickedListener, and the hub changes its buttons and click handling
 * based on which activity type it is bound to. In edit mode, item clicks toggle rows into the
 * shared checkFiles list; outside edit mode they open files and folders. Menu buttons then read
 * checkFiles to act on the selection. setAdapter must run before any click or selection method,
 * because those read the adapter's data. FileOperateHelper is built around this hub, and its
 * onFileChanged callback sends changed paths to the media scanner.
 */
package com.file.fileManage.fileHelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.file.fileManage.File.Command;
import com.file.fileManage.adapter.CateSectionAdapter;
import com.file.fileManage.adapter.FileAdapter;
import com.file.fileManage.adapter.PictureAdapter;
import com.file.fileManage.adapter.VideoAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.DialogClickListener;
import com.file.fileManage.callback.FileOperationListener;
import com.file.fileManage.callback.OnMenuClickedListener;
import com.file.fileManage.dao.HistoryFileBean;
import com.file.fileManage.event.CheckFilesEvent;
import com.file.fileManage.ui.AddCompressFileActivity;
import com.file.fileManage.ui.ChoosePathActivity;
import com.file.fileManage.ui.CompressSettingActivity;
import com.file.fileManage.ui.FileViewActivity;
import com.file.fileManage.ui.HistoryActivity;
import com.file.fileManage.ui.ImageCompressQualityActivity;
import com.file.fileManage.ui.ImageCompressSizeActivity;
import com.file.fileManage.ui.MusicActivity;
import com.file.fileManage.ui.PastFileViewActivity;
import com.file.fileManage.ui.PhotoVIewActivity;
import com.file.fileManage.ui.PreviewFileActivity;
import com.file.fileManage.ui.UnCompressSettingActivity;
import com.file.fileManage.ui.VideoCompressActivity;
import com.file.fileManage.ui.WaitCompressActivity;
import com.file.fileManage.utils.AppUtils;
import com.file.fileManage.utils.CompressUtils;
import com.file.fileManage.utils.ScreenUtils;
import com.file.fileManage.weight.CustomDialog;
import com.file.fileManage.weight.FileInfoDialog;
import com.file.fileManage.weight.SelectCompressTypeDialog;
import com.dravetix.rar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * One listener object handles view clicks, adapter item clicks and long clicks, and file operation
 * callbacks; one instance serves one host activity.
 */
public class FileViewInteractionHub implements View.OnClickListener, BaseQuickAdapter.OnItemClickListener,
        FileOperationListener, BaseQuickAdapter.OnItemLongClickListener {
    private final String LOG_TAG = "FileViewInteractionHub";
    /**
     * Type codes passed to showSelectCompressTypeDialog to choose between the image and video
     * compression entries.
     */
    private static final int FILE_TYPE_IMAGE = 1;
    private static final int FILE_TYPE_VIDEO = 2;
    /**
     * Selected rows in selection order. Index 0 supplies the name and folder for compression
     * targets and the entry for rename, properties and uncompress. onItemClick and checkAll keep
     * header sections out of it.
     */
    public List<FileInfoSection> checkFiles = new ArrayList<>(0);
    public BaseActivity context;
    public final FileOperateHelper fileOperateHelper;
    private OnMenuClickedListener listener;
    /**
     * Mirrors the last value given to setEditStatus; onItemClick reads the adapter's own edit flag
     * instead.
     */
    private boolean isEdit;
    /**
     * Position of the most recent item click, stored even when it falls outside the data and the
     * click is ignored.
     */
    private int clickPos;
    /**
     * Read only when the more menu is first built; it decides whether the zip button is wired and
     * whether the popup gets the taller height.
     */
    private boolean showCompress = true;
    private View editMenuView;
    private View editTitleView;
    private TextView tvPickCount;
    private Button btn_compress, btn_rename, btn_uncompress;
    private TextView btnCheckAll, btnConfirm;
    private LinearLayout previewBottomMenu, btnFileDelete, btnUncompress;
    private Button btnZip, btnRename, btnAttr;
    private ImageView img_more;

    private View line_compress, line_uncompress;
    private View btnMore;
    private BaseQuickAdapter adapter;
    /**
     * Toggle state of the select-all button; reset to false whenever the selection is cleared or
     * edit mode ends.
     */
    private boolean checkAll;
    /**
     * Both popups are created on first use and reused afterwards.
     */
    private PopupWindow popupWindow;
    private PopupWindow filePopupWindow;
    private SelectCompressTypeDialog mSelectCompressTypeDialog;

    /**
     * Order matters: initView fills the view fields that setListener then uses, and
     * FileOperateHelper receives this hub only after the views exist.
     */
    public FileViewInteractionHub(BaseActivity context, OnMenuClickedListener listener) {
        this.listener = listener;
        this.context = context;
        initView();
        setListener();
        fileOperateHelper = new FileOperateHelper(this);
    }

    public boolean isEdit() {
        return isEdit;
    }

    public int getClickPos() {
        return clickPos;
    }

    /**
     * Views are looked up through the listener rather than the activity, so the host decides where
     * each id resolves. Every id here must resolve in the host, because setListener calls methods
     * on these views without null checks.
     */
    private void initView() {
        editMenuView = listener.getViewById(R.id.editMenuView);
        editTitleView = listener.getViewById(R.id.editTitleView);
        tvPickCount = (TextView) listener.getViewById(R.id.tvPickCount);
        btnMore = listener.getViewById(R.id.btnMore);
        btnCheckAll = (TextView) listener.getViewById(R.id.btnCheckAll);
        btnConfirm = (TextView) listener.getViewById(R.id.btnConfirm);
        img_more = (ImageView) listener.getViewById(R.id.img_more);
        btnFileDelete = (LinearLayout) listener.getViewById(R.id.btnFileDelete);
        previewBottomMenu = (LinearLayout) listener.getViewById(R.id.previewBottomMenu);
        btnUncompress = (LinearLayout) listener.getViewById(R.id.btnUncompress);
    }

    /**
     * Sends every fixed edit-bar button to onClick, then adapts the bar to the host. Picker-style
     * screens get a visible confirm button and no more icon. The waiting and preview screens
     * change the confirm label. The path chooser shows its hint and hides select-all and the
     * count.
     */
    private void setListener() {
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

        if (context instanceof AddCompressFileActivity
                || context instanceof ChoosePathActivity || context instanceof WaitCompressActivity) {
            btnConfirm.setVisibility(View.VISIBLE);
            img_more.setVisibility(View.GONE);

        }
        if (context instanceof PreviewFileActivity) {
            img_more.setVisibility(View.GONE);
        }
        if (context instanceof WaitCompressActivity || context instanceof PreviewFileActivity) {
            btnConfirm.setText("删除");
        }
        if (context instanceof ChoosePathActivity) {
            listener.getViewById(R.id.tv_choose_path).setVisibility(View.VISIBLE);
            btnCheckAll.setVisibility(View.GONE);
            tvPickCount.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the old item listeners before taking the new adapter, then registers this hub. Long
     * click is not registered for PastFileViewActivity, so edit mode cannot be entered there by
     * long press.
     */
    public void setAdapter(final BaseQuickAdapter adapter) {
        adapter.setOnItemClickListener(null);
        adapter.setOnItemLongClickListener(null);
        this.adapter = adapter;
        adapter.setOnItemClickListener(this);
        if (!(context instanceof PastFileViewActivity)) {
            adapter.setOnItemLongClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. The ids come from the fixed edit bar, the more menu and the file
        // menu, so one action can appear under two ids, such as btnMove and btn_move.
        switch (v.getId()) {
            case R.id.btnCancel:
                // Leaving edit mode also unchecks every row and empties checkFiles; the preview
                // screen additionally hides its bottom bar.
                setEditStatus(false);

                if (context instanceof PreviewFileActivity) {
                    previewBottomMenu.setVisibility(View.GONE);
                }
                break;

            case R.id.btnRename:
                popupWindow.dismiss();
                renameFile();
                break;

            case R.id.btnMove:
                if (!isCheckListEmpty()) {
                    // The selection is posted as a sticky event so PastFileViewActivity can read
                    // it after it starts. Move posts code 1 and copy posts code 2; the screen is
                    // started with request code 100.
                    EventBus.getDefault().postSticky(new CheckFilesEvent(1, getCheckFiles()));
                    context.startActivityForResult(new Intent(context, PastFileViewActivity.class), 100);
                }
                break;

            case R.id.btnCopy:
                if (!isCheckListEmpty()) {
                    EventBus.getDefault().postSticky(new CheckFilesEvent(2, getCheckFiles()));
                    context.startActivityForResult(new Intent(context, PastFileViewActivity.class), 100);
                }
                break;

            case R.id.btnZip:
                popupWindow.dismiss();
                if (!isCheckListEmpty()) {
                    sendFiles();
                    break;
                }

            case R.id.img_more:
                showFilePop();
                break;

            case R.id.btnDelete:
                if (!isCheckListEmpty()) {
                    deleteFiles();
                }
                break;

            case R.id.btnCheckAll:
                checkAll();
                break;

            case R.id.btnMore:
                if (!isCheckListEmpty()) {
                    showMoreMenuView();
                }
                break;

            case R.id.btnConfirm:
                if (!isCheckListEmpty()) {
                    if (context instanceof AddCompressFileActivity) {
                        Intent data = new Intent();
                        // Picker mode: the selected paths go back to the caller under the addScr
                        // extra.
                        data.putExtra("addScr", getCheckFilePaths());
                        context.setResult(Activity.RESULT_OK, data);
                        context.finish();
                    } else if (context instanceof ChoosePathActivity) {
                        // Only the first selected path is used. It is written into a static field
                        // of the settings screen chosen by ChoosePathActivity.type; any other type
                        // value just finishes.
                        if (ChoosePathActivity.type.equalsIgnoreCase("compress")) {
                            CompressSettingActivity.destpath = getCheckFilePaths()[0];
                        } else if (ChoosePathActivity.type.equalsIgnoreCase("uncompress")) {
                            UnCompressSettingActivity.unrarPath = getCheckFilePaths()[0];
                        }
                        context.finish();
                    } else if (context instanceof WaitCompressActivity) {
                        ((WaitCompressActivity) context).delete(getCheckFilePaths());
                        checkFiles.clear();
                    }

                }
                break;
            case R.id.btnFileDelete:
                // No empty check here, so the preview screen receives an empty array when nothing
                // is selected.
                if (context instanceof PreviewFileActivity) {
                    ((PreviewFileActivity) context).delete(getCheckFilePaths());
                }
                break;
            case R.id.btnUncompress:
                if (context instanceof PreviewFileActivity) {
                    ((PreviewFileActivity) context).unCompressPart(getCheckFilePaths());
                }
                break;
            case R.id.btnAttr:
                popupWindow.dismiss();
                showFileInfo();
                break;
            case R.id.btn_copy:
                // Each file-menu action first closes the popup if it is open.
                if (filePopupWindow != null && filePopupWindow.isShowing()) {
                    filePopupWindow.dismiss();
                }
                if (!isCheckListEmpty()) {
                    EventBus.getDefault().postSticky(new CheckFilesEvent(2, getCheckFiles()));
                    context.startActivityForResult(new Intent(context, PastFileViewActivity.class), 100);
                }
                break;
            case R.id.btn_move:
                if (filePopupWindow != null && filePopupWindow.isShowing()) {
                    filePopupWindow.dismiss();
                }
                if (!isCheckListEmpty()) {
                    EventBus.getDefault().postSticky(new CheckFilesEvent(1, getCheckFiles()));
                    context.startActivityForResult(new Intent(context, PastFileViewActivity.class), 100);
                }
                break;
            case R.id.btn_send:
                if (filePopupWindow != null && filePopupWindow.isShowing()) {
                    filePopupWindow.dismiss();
                }
                if (!isCheckListEmpty()) {

                    sendFiles();
                }
                break;
            case R.id.btn_rename:
                if (filePopupWindow != null && filePopupWindow.isShowing()) {
                    filePopupWindow.dismiss();
                }
                if (!isCheckListEmpty()) {

                    renameFile();
                }
                break;
            case R.id.btn_delete:
                if (filePopupWindow != null && filePopupWindow.isShowing()) {
                    filePopupWindow.dismiss();
                }
                if (!isCheckListEmpty()) {
                    deleteFiles();

                }
                break;
            case R.id.btn_compress://跳转到压缩页面，需有选定压缩文件
                if (filePopupWindow != null && filePopupWindow.isShowing()) {
                    filePopupWindow.dismiss();
                }
                // openCompressActivity does its own empty check.
                openCompressActivity();
                break;
            case R.id.btnPost:
                if (!isCheckListEmpty()) {
                    Intent intent = new Intent(context, CompressSettingActivity.class);
                    // The archive sits next to the first selected file and takes its base name.
                    // /sdcard/Docs/report.pdf gives /sdcard/Docs/report.zip, and a folder
                    // /sdcard/Docs/photos gives /sdcard/Docs/photos.zip.
                    intent.putExtra("destpath", new File(getCheckFiles().get(0).getFilePath()).getParent() + "/" + getName(getCheckFilePaths()[0]) + ".zip");
                    intent.putExtra("scrPaths", getCheckFilePaths());
                    context.startActivity(intent);
                }
                break;
            case R.id.btn_uncompress:
                if (filePopupWindow != null && filePopupWindow.isShowing()) {
                    filePopupWindow.dismiss();
                }
                if (!isCheckListEmpty()) {
                    // Only the first selected file is used. The default output folder is the
                    // archive's parent joined with Command.getFileName of the archive path.
                    File file = new File(getCheckFilePaths()[0]);
                    String unrarpath = file.getParentFile().getAbsolutePath() + "/" + Command.getFileName(file.getAbsolutePath());
                    Intent intent = new Intent(context, UnCompressSettingActivity.class);
                    intent.putExtra("srcfile", file.getAbsolutePath());
                    intent.putExtra("unrarPath", unrarpath);
                    context.startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the file menu on the first call and reuses it afterwards. Before showing it under the
     * more icon, refreshes the button states from the current selection.
     */
    private void showFilePop() {
        if (filePopupWindow == null) {
            View contentView = LayoutInflater.from(context)
                    .inflate(R.layout.file_menu, null, false);
            // 120 dp wide, with wrap-content height, and focusable so a touch outside dismisses
            // it.
            filePopupWindow = new PopupWindow(contentView,
                    (int) ScreenUtils.dip2px(120), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            filePopupWindow.setElevation(10);
            filePopupWindow.setBackgroundDrawable(context.getDrawable(R.drawable.pop_bg));
            filePopupWindow.setOutsideTouchable(true);
            filePopupWindow.setTouchable(true);
            filePopupWindow.setFocusable(true);
            Button btn_send = contentView.findViewById(R.id.btn_send);
            Button btn_move = contentView.findViewById(R.id.btn_move);
            Button btn_copy = contentView.findViewById(R.id.btn_copy);

            btn_rename = contentView.findViewById(R.id.btn_rename);

            btn_uncompress = contentView.findViewById(R.id.btn_uncompress);
            btn_compress = contentView.findViewById(R.id.btn_compress);

            line_compress = contentView.findViewById(R.id.line_compress);
            line_uncompress = contentView.findViewById(R.id.line_uncompress);

            Button btn_delete = contentView.findViewById(R.id.btn_delete);

            btn_send.setOnClickListener(this);
            btn_move.setOnClickListener(this);
            btn_copy.setOnClickListener(this);
            btn_rename.setOnClickListener(this);
            btn_compress.setOnClickListener(this);
            btn_uncompress.setOnClickListener(this);
            btn_delete.setOnClickListener(this);


        }
        // Rename needs exactly one target, so it is disabled for a multi-selection. With nothing
        // selected it stays enabled, and the btn_rename handler's empty check catches that case.
        if (btn_rename != null) {

            if (checkFiles.size() > 1) {
                btn_rename.setEnabled(false);
            } else {
                btn_rename.setEnabled(true);
            }
        }

        //解压
        if (context instanceof MusicActivity) {
            // In MusicActivity, only activityExtra equal to 101 changes the menu. It then offers
            // uncompress instead of compress, enabled for at most one selected file. Other values
            // keep the visibility left from the layout or an earlier show.
            if (((MusicActivity) context).activityExtra == 101) {
                if (btn_compress != null && btn_uncompress != null) {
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
            }
        } else {
            // On other screens, uncompress replaces compress only when exactly one archive file is
            // selected.
            if (canUnCompressFile()) {
                btn_compress.setVisibility(View.GONE);
                line_compress.setVisibility(View.GONE);

                btn_uncompress.setVisibility(View.VISIBLE);
                line_uncompress.setVisibility(View.VISIBLE);
            } else {
                btn_compress.setVisibility(View.VISIBLE);
                line_compress.setVisibility(View.VISIBLE);

                btn_uncompress.setVisibility(View.GONE);
                line_uncompress.setVisibility(View.GONE);

            }
        }
        // Anchored below the more icon and raised by 10 pixels.
        filePopupWindow.showAsDropDown(img_more, 0, -10);

    }

    /**
     * True only for a single selected non-folder whose file name passes
     * CompressUtils.checkCompressFileName; a missing file entry also yields false.
     */
    private boolean canUnCompressFile() {
        if (checkFiles.size() != 1)
            return false;

        FileInfoSection sectionFile = checkFiles.get(0);
        if (sectionFile.t != null && !sectionFile.t.isDir()) {
            String filePath = sectionFile.t.getFilePath();
            File file = new File(filePath);

            return CompressUtils.checkCompressFileName(file.getName());
        }
        return false;
    }

    /**
     * Base name for an archive. Folders keep their full name. Files keep the text before the first
     * dot, so report.final.pdf gives report. A name without a dot is returned whole.
     */
    private String getName(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            return file.getName();
        } else if (file.getName().contains(".")) {
            return file.getName().split("\\.")[0];
        }
        return file.getName();
    }

    /**
     * Paths in checkFiles order, so index 0 is the first row selected; an empty selection yields
     * an empty array.
     */
    public String[] getCheckFilePaths() {
        List<FileInfo> fileInfos = getCheckFiles();
        String[] files = new String[fileInfos.size()];
        for (int i = 0; i < files.length; i++) {
            files[i] = fileInfos.get(i).getFilePath();
        }
        return files;
    }

    /**
     * Builds a new list on every call. Adding to or removing from it does not change the
     * selection, but it holds the same FileInfo objects.
     */
    public List<FileInfo> getCheckFiles() {
        List<FileInfo> fileInfos = new ArrayList<>();
        for (FileInfoSection sectionFile : checkFiles) {
            fileInfos.add(sectionFile.t);
        }
        return fileInfos;
    }

    /**
     * Shows properties for the first selected entry only. The selection is cleared first, so the
     * hub holds no checked files afterwards while edit mode stays on. Folders report the size from
     * FileUtil.getDirSize instead of the stored file size.
     */
    private void showFileInfo() {
        FileInfo f = checkFiles.get(0).t;
        f.setSelected(false);
        clearSelection();
        long length = f.getFileSize();
        if (f.isDir())
            length = FileUtil.getDirSize(f.getFilePath());
        // The first argument is true outside FileViewActivity. On those screens, confirming opens
        // the entry's parent folder in FileViewActivity and finishes the current screen.
        final FileInfoDialog dialog = FileInfoDialog.newDialog(!(context instanceof FileViewActivity),
                f.getFileName(), f.getFilePath(), FileUtil.formatDateString(context, f.getModifiedDate()),
                FileUtil.convertStorage(length));
        dialog.show(context, context.getSupportFragmentManager(), new DialogClickListener() {
            @Override
            public void onConfirmClicked(String text) {
                if (!(context instanceof FileViewActivity)) {
                    context.startActivity(new Intent(context, FileViewActivity.class)
                            .putExtra("path", new File(f.getFilePath()).getParent()));
                    context.finish();
                }
            }

            @Override
            public void onCancelClicked() {
            }
        });
    }

    /**
     * Empties the selection and resets the counter and select-all label but keeps edit mode.
     * Unlike setEditStatus(false), it leaves the selected flag on the FileInfo objects untouched.
     */
    public void clearSelection() {
        checkFiles.clear();
        setPickCountText(0);
        adapter.notifyDataSetChanged();
        checkAll = false;
        btnCheckAll.setText("全选");
    }

    /**
     * Renames the first selected entry. If the name already exists in the same folder, a toast
     * appears and the dialog stays open for another try. Otherwise the dialog closes whether or
     * not the rename succeeded, and the selection is cleared only on success.
     */
    private void renameFile() {
        final FileInfo f = checkFiles.get(0).t;
        final CustomDialog newInputDialog = CustomDialog.newInputDialog("重命名", "输入新的名称", f.getFileName());
        newInputDialog.show(context, context.getSupportFragmentManager(), new DialogClickListener() {
            @Override
            public void onConfirmClicked(String text) {
                if (FileUtil.isFileNameExist(new File(f.getFilePath()).getParent(), text)) {
                    context.showToast("文件名已存在");
                } else {
                    if (fileOperateHelper.rename(f, text)) {
                        clearSelection();
                    }
                    newInputDialog.dismiss();
                }
            }

            @Override
            public void onCancelClicked() {
            }
        });
    }

    private void notifyFileSystemChanged(List<String> paths) {
        String[] pathArray = new String[paths.size()];
        paths.toArray(pathArray);
        // Mime types and the completion callback are passed as null, so the scanner infers types
        // and nothing is notified when scanning ends.
        MediaScannerConnection.scanFile(context, pathArray, null, null);
    }

    /**
     * Builds the more menu once with fixed sizes: 134 by 142 dp with the zip button, or 134 by 102
     * dp without it. Later calls reuse that popup, so showCompress matters only on the first call.
     */
    private void showMoreMenuView() {
        if (popupWindow == null) {
            int width = (int) ScreenUtils.dip2px(134);
            int height = (int) ScreenUtils.dip2px(142);
            View contentView = LayoutInflater.from(context)
                    .inflate(R.layout.more_menu, null, false);
            btnRename = contentView.findViewById(R.id.btnRename);
            btnAttr = contentView.findViewById(R.id.btnAttr);
            btnRename.setOnClickListener(this);

            if (showCompress) {
                btnZip = contentView.findViewById(R.id.btnZip);
                btnZip.setVisibility(View.VISIBLE);
                btnZip.setOnClickListener(this);
            } else
                height = (int) ScreenUtils.dip2px(102);
            btnAttr.setOnClickListener(this);
            popupWindow = new PopupWindow(contentView, width, height, true);
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
        }
        popupWindow.showAsDropDown(btnMore, 0, 0);

        // Enablement by selection size. None disables every button. One enables every button.
        // Several keep only zip enabled, because properties and rename need a single target.
        if (checkFiles.isEmpty()) {
            btnAttr.setEnabled(false);
            btnRename.setEnabled(false);
            if (showCompress)
                btnZip.setEnabled(false);
        } else if (checkFiles.size() == 1) {
            btnAttr.setEnabled(true);
            btnRename.setEnabled(true);
            if (showCompress)
                btnZip.setEnabled(true);
        } else if (checkFiles.size() > 1) {
            btnAttr.setEnabled(false);
            btnRename.setEnabled(false);
            if (showCompress)
                btnZip.setEnabled(true);
        }
    }

    /**
     * Handles a row tap. In edit mode, the row's selected flag is flipped and its section is added
     * to or removed from checkFiles. Outside edit mode, the row opens as a folder or a file. The
     * edit flag comes from the concrete adapter, and an adapter of any other type does nothing.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        this.clickPos = position;
        FileInfoSection fileSec;
        BaseSectionQuickAdapter fileAdapter = (BaseSectionQuickAdapter) adapter;
        // Taps beyond the data size are ignored, though clickPos still records them.
        if (this.clickPos < getFileInfoSections().size()) {
            fileSec = (FileInfoSection) fileAdapter.getData().get(position);
        } else {
            return;
        }
        // History screen: folders open in a new FileViewActivity instead of changing the current
        // path, and files open only if they still exist on disk. No visit record is written from
        // this branch.
        if (context instanceof HistoryActivity) {
            if (fileSec.isHeader) return; // a date header holds no file
            if (((FileAdapter) adapter).isEdit()) {
                boolean isSelected = !fileSec.t.isSelected();
                fileSec.t.setSelected(isSelected);
                if (isSelected) {
                    checkFiles.add(fileSec);
                } else {
                    checkFiles.remove(fileSec);
                }
                adapter.notifyItemChanged(position);
                setPickCountText(checkFiles.size());
            } else {
                if (fileSec.t.isDir()) {//进入文件夹
                    String path = fileSec.t.getFilePath();
                    Intent intent = new Intent(context, FileViewActivity.class);
                    intent.putExtra("path", path);
                    context.startActivity(intent);
                } else {
                    String filePath = fileSec.t.getFilePath();
                    File file = new File(filePath);
                    if (file.exists()) {
                        openFile(filePath);
                    }
                }

            }
        } else {
            if (!fileSec.isHeader) {
                if (adapter instanceof CateSectionAdapter) {
                    if (((CateSectionAdapter) adapter).isEdit()) {
                        boolean isSelected = !fileSec.t.isSelected();
                        fileSec.t.setSelected(isSelected);
                        if (isSelected) {
                            checkFiles.add(fileSec);
                        } else {
                            checkFiles.remove(fileSec);
                        }
                        adapter.notifyItemChanged(position);
                        setPickCountText(checkFiles.size());
                    } else {
                        openFile(fileSec.t.getFilePath());
                    }
                } else if (adapter instanceof VideoAdapter) {
                    if (((VideoAdapter) adapter).isEdit()) {
                        boolean isSelected = !fileSec.t.isSelected();
                        fileSec.t.setSelected(isSelected);
                        if (isSelected) {
                            checkFiles.add(fileSec);
                        } else {
                            checkFiles.remove(fileSec);
                        }
                        adapter.notifyItemChanged(position);
                        setPickCountText(checkFiles.size());
                    } else {
                        openFile(fileSec.t.getFilePath());
                    }
                } else if (adapter instanceof PictureAdapter) {
                    if (((PictureAdapter) adapter).isEdit()) {
                        boolean isSelected = !fileSec.t.isSelected();
                        fileSec.t.setSelected(isSelected);
                        if (isSelected) {
                            checkFiles.add(fileSec);
                        } else {
                            checkFiles.remove(fileSec);
                        }
                        adapter.notifyItemChanged(position);
                        setPickCountText(checkFiles.size());
                    } else {
                        openFile(fileSec.t.getFilePath());
                    }
                } else if (adapter instanceof FileAdapter) {
                    if (((FileAdapter) adapter).isEdit()) {
                        // The path chooser allows one choice at a time. Tapping a selected row
                        // deselects it. Tapping another row first unchecks and removes every
                        // earlier choice, refreshing each removed row, and then selects the new
                        // one.
                        if (context instanceof ChoosePathActivity) {
                            if (fileSec.t.isSelected()) {
                                fileSec.t.setSelected(false);
                                checkFiles.remove(fileSec);
                            } else {
                                List<FileInfoSection> data = fileAdapter.getData();
                                for (int i = 0; i < data.size(); i++) {
                                    if (checkFiles.contains(data.get(i))) {
                                        checkFiles.remove(data.get(i));
                                        data.get(i).t.setSelected(false);
                                        adapter.notifyItemChanged(i);
                                    } else {
                                        data.get(i).t.setSelected(false);
                                    }
                                }
                                fileSec.t.setSelected(true);
                                checkFiles.add(fileSec);
                            }
                        } else {
                            boolean isSelected = !fileSec.t.isSelected();
                            fileSec.t.setSelected(isSelected);
                            if (isSelected) {
                                checkFiles.add(fileSec);
                            } else {
                                checkFiles.remove(fileSec);
                            }
                        }
                        adapter.notifyItemChanged(position);
                        setPickCountText(checkFiles.size());
                    } else {
                        if (fileSec.t.isDir()) {
                            // Folders go to the host, which changes the current path instead of
                            // starting a new screen.
                            listener.notifyPathChanged(fileSec.t.getFilePath());
                        } else {
                            if (context instanceof WaitCompressActivity || context instanceof PastFileViewActivity) {
                                // The early return also skips the visit record below.
                                return; //等待压缩不能点击打开，
                            }
                            openFile(fileSec.t.getFilePath());
                        }
                    }
                }
            }
            // Every tap that reaches this point, in edit mode or not, records a visit. The first
            // stored visit record matching the path gets the current time; if none exists, a new
            // record is saved. Rows without a file entry are skipped.
            if (fileSec != null&&fileSec.t!=null) {
                List<HistoryFileBean> historyFileBeans = LitePal.where("type like ? and filePath like ?", "visit", fileSec.t.getFilePath()).find(HistoryFileBean.class);

                if (historyFileBeans != null && historyFileBeans.size() != 0) {
                    historyFileBeans.get(0).setVisitTime(System.currentTimeMillis());
                    historyFileBeans.get(0).save();
                } else {
                    HistoryFileBean historyFileBean = new HistoryFileBean();
                    historyFileBean.setFilePath(fileSec.t.getFilePath());
                    historyFileBean.setType("visit");
                    historyFileBean.setVisitTime(System.currentTimeMillis());
                    historyFileBean.save();
                }
            }
        }
    }

    /**
     * Turns on the adapter's edit mode and shows the edit bars without selecting the pressed row.
     * Picker and preview screens hide the edit menu again, and the preview screen shows its own
     * bottom bar. Returning true consumes the long press.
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

        if (context instanceof ChoosePathActivity || context instanceof AddCompressFileActivity || context instanceof PreviewFileActivity) {
            editMenuView.setVisibility(View.GONE);
        }
        if (context instanceof PreviewFileActivity) {
            previewBottomMenu.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Chooses a viewer by file name, in this order: archive names, documents, pdf, video (mp4,
     * 3gp, mkv, avi), html, images, then a generic view intent. Any exception is caught and only
     * its stack trace is printed.
     */
    private void openFile(String path) {
        try {
            File mfile = new File(path);
            // The archive test runs on the full path before any extension check, so a name
            // accepted by CompressUtils never reaches the later branches.
            if (CompressUtils.checkCompressFileName(path)) {
                AppUtils.openZip(context, path);

            } else if (isDocType(mfile.getName())) {
                AppUtils.openFileByType(context, mfile.getAbsolutePath(), "doc");
            } else if (TextUtils.equals(FileUtil.getExtFromFilename(mfile.getName().toLowerCase()), "pdf")) {
                AppUtils.openFileByType(context, mfile.getAbsolutePath(), "pdf");

            } else if (TextUtils.equals(FileUtil.getExtFromFilename(mfile.getName().toLowerCase()), "mp4") || TextUtils.equals(FileUtil.getExtFromFilename(mfile.getName().toLowerCase()), "3gp")
                    || TextUtils.equals(FileUtil.getExtFromFilename(mfile.getName().toLowerCase()), "mkv") || TextUtils.equals(FileUtil.getExtFromFilename(mfile.getName().toLowerCase()), "avi")) {
                AppUtils.openFileByType(context, mfile.getAbsolutePath(), "video");

            } else if (TextUtils.equals(FileUtil.getExtFromFilename(mfile.getName().toLowerCase()), "html")) {

                AppUtils.openFileByType(context, mfile.getAbsolutePath(), "html");
            } else if (isImgType(mfile.getName().toLowerCase())) {
                PhotoVIewActivity.show(context, mfile.getAbsolutePath());
            } else {
                IntentBuilder.viewFile(context, path);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers pass a lower-cased name. Only png, jpg and jpeg count, so gif and bmp fall through
     * to the generic viewer in openFile.
     */
    private boolean isImgType(String name) {
        String[] types = {"png", "jpg", "jpeg"};
        for (String type : types) {
            if (TextUtils.equals(FileUtil.getExtFromFilename(name), type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lower-cases the name itself, so callers need not.
     */
    private boolean isDocType(String name) {
        String[] types = new String[]{"txt", "doc", "pptx", "ppt", "xlsx", "xls", "docx", "epub"};
        for (String type : types) {
            if (TextUtils.equals(FileUtil.getExtFromFilename(name.toLowerCase()), type)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns true and shows a toast when nothing is selected. Callers use it as a guard, so the
     * toast is the only feedback for an empty selection.
     */
    private boolean isCheckListEmpty() {
        if (checkFiles.isEmpty()) {
            context.showToast("请选择文件");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Asks for confirmation, then deletes every selected entry through FileOperateHelper. On
     * success, the sections are removed from the adapter's data and clearSelection refreshes the
     * list. On failure the selection stays as it was. The dialog closes either way.
     */
    private void deleteFiles() {
        final CustomDialog newDialog = CustomDialog.newDialog("确定删除选中的文件吗?");
        newDialog.show(context, context.getSupportFragmentManager(), new DialogClickListener() {
            @Override
            public void onConfirmClicked(String text) {
                List<FileInfo> files = new ArrayList<>();
                for (FileInfoSection f : checkFiles) {
                    files.add(f.t);
                }
                if (fileOperateHelper.Delete(files)) {
                    getFileInfoSections().removeAll(checkFiles);
                    clearSelection();
                }
                newDialog.dismiss();
            }

            @Override
            public void onCancelClicked() {
            }
        });
    }

    /**
     * One folder anywhere in the selection cancels the whole send with a toast. A null intent from
     * IntentBuilder sends nothing, and a missing target app is only logged.
     */
    private void sendFiles() {
        List<FileInfo> files = new ArrayList<>();
        for (FileInfoSection fs : checkFiles) {
            if (fs.t.isDir()) {
                context.showToast("不能发送文件夹");
                return;
            } else {
                files.add(fs.t);
            }
        }
        Intent intent = IntentBuilder.buildSendFile(context, files);
        if (intent != null) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(LOG_TAG, "fail to view file: " + e.toString());
            }
        }
    }

    /**
     * Reads the current adapter's data, so it fails with a null pointer if setAdapter has not run
     * yet.
     */
    public List<FileInfoSection> getFileInfoSections() {
        return adapter.getData();
    }

    //全选时调用
    private void checkAll() {
        // Flips the select-all state and sets every non-header row's flag to match. Rows are added
        // to checkFiles first, and the list is emptied again when unchecking. The result is every
        // file row in list order, or nothing, and earlier manual picks are replaced either way.
        checkAll = !checkAll;
        checkFiles.clear();
        for (FileInfoSection fileInfo : getFileInfoSections()) {
            if (!fileInfo.isHeader) {
                fileInfo.t.setSelected(checkAll);
                checkFiles.add(fileInfo);
            }
        }
        adapter.notifyDataSetChanged();
        if (!checkAll) {
            checkFiles.clear();
        }
        setPickCountText(checkFiles.size());
        btnCheckAll.setText(checkAll ? "全不选" : "全选");
    }

    /**
     * Callers pass checkFiles.size() or 0, so the label always matches the selection after they
     * run.
     */
    private void setPickCountText(int count) {
        tvPickCount.setText("(已选择" + count + "项)");
    }

    public ZipTask task;

    /**
     * Assigns the flag and branches on the new value. Entering edit mode only shows the bars.
     * Leaving it also unchecks every row, turns off the adapter's edit flag, resets select-all and
     * empties the selection.
     */
    public void setEditStatus(boolean isEdit) {
        if (this.isEdit = isEdit) {
            editTitleView.setVisibility(View.VISIBLE);
            editMenuView.setVisibility(View.VISIBLE);
        } else {
            editMenuView.setVisibility(View.GONE);
            editTitleView.setVisibility(View.GONE);
            for (FileInfoSection f : getFileInfoSections()) {
                if (!f.isHeader) {
                    f.t.setSelected(false);
                }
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

    @Override
    public void onFinish() {
    }

    /**
     * FileOperationListener callback; the affected paths go to the media scanner.
     */
    @Override
    public void onFileChanged(List<String> paths) {
        notifyFileSystemChanged(paths);
    }

    /**
     * Picks the compression route for the selection. One image (png, jpg, jpeg) or one video (mp4,
     * 3gp, mkv) opens the type dialog. A selection made only of images opens the image dialog for
     * its png, jpg and jpeg files. Anything else goes straight to zip packing. The zip target
     * always comes from the first selected file, as in the btnPost case.
     */
    private void openCompressActivity() {
        if (!isCheckListEmpty()) {
            String destPath = new File(getCheckFiles().get(0).getFilePath()).getParent() + "/" + getName(getCheckFilePaths()[0]) + ".zip";
            String[] scrPaths = getCheckFilePaths();
            //如果选中的只有一个图片或视频文件，对图片和视频进行处理
            if (checkFiles.size() == 1) {
                // A single gif fails both checks here; the loop below then collects no image, so
                // it is packed as zip. A single avi is packed too.
                FileInfoSection fileInfoSection = checkFiles.get(0);
                String name = fileInfoSection.t.getFileName().toLowerCase();
                if (isImgType(name)) {
                    showSelectCompressTypeDialog(FILE_TYPE_IMAGE, destPath, scrPaths);
                    return;
                } else if (isVideoType(name)) {
                    showSelectCompressTypeDialog(FILE_TYPE_VIDEO, destPath, scrPaths);
                    return;
                }
            }

            boolean allImgTypeFiles = true;

            List<String> onlyImgTypeFiles = new ArrayList<>(scrPaths.length);
            String[] imgs = new String[]{"png", "jpg", "jpeg", "gif", "bmp"};
            // The scan stops at the first file that is not an image. allImgTypeFiles ends up
            // true only when every selected file has one of the listed image extensions. gif and
            // bmp count as images here but are not collected for compression. For example, a.png
            // and b.gif give onlyImgTypeFiles = [a.png] and open the image dialog for a.png alone.
            // a.png and c.txt go to plain zip packing with both files.
            for (int i = 0; i < checkFiles.size(); i++) {
                String name = checkFiles.get(i).t.getFileName().toLowerCase();
                boolean isImgTypeFile = false;
                for (int j = 0; j < imgs.length; j++) {
                    if (TextUtils.equals(FileUtil.getExtFromFilename(name), imgs[j])) {
                        //只取png、jpg、jpeg进行处理
                        if (!"gif".equals(imgs[j]) && !"bmp".equals(imgs[j])) {
                            onlyImgTypeFiles.add(scrPaths[i]);
                        }
                        isImgTypeFile = true;
                        break;
                    } else {
                        isImgTypeFile = false;
                    }
                }
                if (isImgTypeFile) {
                    allImgTypeFiles = true;
                } else {
                    allImgTypeFiles = false;
                    break;
                }
            }
            if (allImgTypeFiles && !onlyImgTypeFiles.isEmpty()) {
                showSelectCompressTypeDialog(FILE_TYPE_IMAGE, destPath, onlyImgTypeFiles.toArray(new String[onlyImgTypeFiles.size()]));
                return;
            }

            openPackCompressActivity(destPath, scrPaths);


        }
    }

    /**
     * The dialog is created once and reused. Each call replaces its click listeners, so they
     * always use the latest type and paths. The pack choice always leads to zip packing with the
     * given destination.
     */
    private void showSelectCompressTypeDialog(final int type, final String destPath, final String[] srcPaths) {
        if (mSelectCompressTypeDialog == null) {
            mSelectCompressTypeDialog = new SelectCompressTypeDialog(context);
        }
        mSelectCompressTypeDialog.setOnPackCompressClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectCompressTypeDialog.dismiss();
                openPackCompressActivity(destPath, srcPaths);
            }
        });
        //跳转到 压缩文件大小 选择的界面
        int titleId = R.string.quality_compress;
        // Sets the size entry's title. Video uses the size title. One image uses the measure title
        // and also shows a quality entry. Several images hide the quality entry and put the
        // quality title on the size entry, which then starts quality compression for all of them.
        // Any other type gets 0.
        if (type == FILE_TYPE_VIDEO) {
            titleId = R.string.size_compress;
        } else if (type == FILE_TYPE_IMAGE) {
            if (srcPaths.length == 1) {
                titleId = R.string.measure_compress;
                mSelectCompressTypeDialog.setQualityCompressTextVisibility(View.VISIBLE);
                mSelectCompressTypeDialog.setOnQualityCompressClickListener(R.string.quality_compress, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSelectCompressTypeDialog.dismiss();
                        ImageCompressQualityActivity.startMe(context, srcPaths);
                    }
                });
            } else {
                //多张图片 没有质量压缩
                mSelectCompressTypeDialog.setQualityCompressTextVisibility(View.GONE);
            }
        } else {
            titleId = 0;
        }
        mSelectCompressTypeDialog.setOnSizeCompressClickListener(titleId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectCompressTypeDialog.dismiss();
                if (type == FILE_TYPE_IMAGE) {
                    if (srcPaths.length == 1) {
                        ImageCompressSizeActivity.startMe(context, srcPaths[0]);
                    } else {
                        //多张图片 显示质量压缩 不显示大小压缩入口
                        ImageCompressQualityActivity.startMe(context, srcPaths);
                    }
                } else if (type == FILE_TYPE_VIDEO) {
                    // Video compression takes only the first path; openCompressActivity reaches
                    // this case only with a single selected file.
                    VideoCompressActivity.startMe(context, srcPaths[0]);
                }
            }
        });
        // Showing is skipped when the host is finishing or the dialog is already up, but the
        // listeners above have been replaced even then.
        if (context.isFinishing() || mSelectCompressTypeDialog.isShowing()) {
            return;
        }
        mSelectCompressTypeDialog.show();
    }

    /**
     * Covers mp4, 3gp and mkv only, so avi opens as video in openFile but is not offered video
     * compression. Callers pass a lower-cased name.
     */
    private boolean isVideoType(String name) {
        String[] videoTypes = new String[]{"mp4", "3gp", "mkv"};

        for (int j = 0; j < videoTypes.length; j++) {
            if (TextUtils.equals(FileUtil.getExtFromFilename(name), videoTypes[j])) {
                return true;
            }
        }

        return false;

    }

    /**
     * Starts the zip settings screen with the target archive under destpath and the sources under
     * scrPaths, the same extras the btnPost case sets.
     */
    private void openPackCompressActivity(String destPath, String[] srcPaths) {
        Intent intent = new Intent(context, CompressSettingActivity.class);
        intent.putExtra("destpath", destPath);
        intent.putExtra("scrPaths", srcPaths);
        context.startActivity(intent);
    }

}
