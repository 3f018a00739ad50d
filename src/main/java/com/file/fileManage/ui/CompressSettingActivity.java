/*
 * Collects the settings for compressing the files whose paths arrive in the "scrPaths" intent
 * extra: format, output name, destination, password and split-volume size, then hands them to
 * ArchiverManager. On confirm, files that share a simple name are first renamed on disk with a
 * unique suffix so their archive entries don't clash. When the archiver reports the end, those
 * renames are undone, history and the free-use flag are saved, and the output folder is opened.
 * The static srcFiles and destpath fields are shared outside the instance and are reset in init,
 * onRestart and onDestroy.
 */
package com.file.fileManage.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.file.fileManage.adapter.SelectVolumeAdapter;
import com.file.fileManage.archiver.ArchiverManager;
import com.file.fileManage.archiver.IArchiverListener;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.DialogClickListener;
import com.file.fileManage.dao.FilePathInfo;
import com.file.fileManage.dao.HistoryFileBean;
import com.file.fileManage.dao.UnVipBean;
import com.file.fileManage.event.CheckFilesEvent;
import com.file.fileManage.event.RefreshFileViewEvent;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.net.net.CacheUtils;
import com.file.fileManage.net.net.constants.FeatureEnum;
import com.file.fileManage.pay.PayManager;
import com.file.fileManage.utils.CompressMessageEvent;
import com.file.fileManage.utils.ScreenUtils;
import com.file.fileManage.utils.VolumeFileNameFilter;
import com.file.fileManage.weight.SetPwdDialog;
import com.file.fileManage.weight.SimpleToolbar;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class CompressSettingActivity extends BaseActivity {

    private Button btn_scan, btn_choose, btn_cancel, btn_confirm, btn_set_psd;
    private EditText et_des_path;
    private HorizontalScrollView mNameHorizontalScrollView;
    private TextView et_src_name;
    private RadioGroup mRadioGroup;

    /**
     * Format passed to the archiver: "zip" on start, then "rar", "7z" or "zip" from the radio
     * group.
     */
    private String type;
    /**
     * Empty until the password dialog confirms a value; cancelling the dialog and onDestroy both
     * reset it to empty.
     */
    private String passsword = "";
    private SimpleToolbar toolBar;

    /**
     * Static, so it is shared beyond this instance; init rebuilds it from the intent and onDestroy
     * sets it to null.
     */
    public static ArrayList<String> srcFiles;
    String[] scrPaths;

    /**
     * Read in onRestart: when set, it is reset and this screen closes itself.
     */
    public static boolean isCancel;

    private TextView mTvVolumeSize;
    private TextView mTvVolumeUnit;

    private PopupWindow mVolumeSizePopupWindow;
    private PopupWindow mVolumeUnitPopupWindow;

    private String[] mVolumeSizeArray;
    private String[] mVolumeUnitArray;

    /**
     * Label shown in the destination field; doCompress swaps it for
     * FileUtil.getCompressDirectory() before building the output path.
     */
    private static final String DEFAULT_PATH = "手机：/我的压缩包";
    /**
     * Index into mVolumeSizeArray; it starts at 0, which getVolumeSize maps to no splitting.
     */
    private int mVolumeSizePosition;
    private int mVolumeUnitPosition;

    @Override
    public int getLayoutID() {
        return R.layout.activity_compress_setting;
    }

    @Override
    public void init() {
        srcMap = new HashMap<>();

        mVolumeUnitArray = getResources().getStringArray(R.array.volume_unit_array);
        mVolumeSizeArray = getResources().getStringArray(R.array.volume_size_array);
        // Starting entry of the unit list; getVolumeUnit maps its text to the archiver's
        // one-letter code.
        mVolumeUnitPosition = 2;
        mTvVolumeSize = ((TextView) findViewById(R.id.tv_volume_size));
        mTvVolumeUnit = ((TextView) findViewById(R.id.tv_volume_unit));

        mTvVolumeSize.setOnClickListener(this);
        mTvVolumeUnit.setOnClickListener(this);

        mNameHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.name_scrollview);
        btn_scan = (Button) findViewById(R.id.btn_scan);
        btn_choose = (Button) findViewById(R.id.btn_choose);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_set_psd = (Button) findViewById(R.id.btn_set_psd);
        mRadioGroup = (RadioGroup) findViewById(R.id.rg);
        et_des_path = (EditText) findViewById(R.id.et_des_path);
        et_src_name = (TextView) findViewById(R.id.et_src_name);
        toolBar = (SimpleToolbar) findViewById(R.id.toolBar);

        toolBar = (SimpleToolbar) findViewById(R.id.toolBar);
        toolBar.setMainTitle("压缩文件设置");
        adControl = new ADControl();

        btn_scan.setOnClickListener(this);
        btn_choose.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_set_psd.setOnClickListener(this);
        toolBar.setBackClickListener(this);

        srcFiles = new ArrayList<>();

        Intent intent = getIntent();
        scrPaths = intent.getStringArrayExtra("scrPaths");
        et_des_path.setText(DEFAULT_PATH);
        // Output name starts as the first path's name without its last extension, plus a suffix
        // from the checked radio button, or no suffix if none is checked.
        et_src_name.setText(getName(FileUtil.getNameFromFilepath(scrPaths[0])) + getCompressSuffix());
        // Scrolling waits 100 ms so the view has been laid out first and the end of a long name,
        // where the extension is, shows.
        mNameHorizontalScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mNameHorizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }, 100);

        if (scrPaths != null) {
            for (String temp : scrPaths) {
                srcFiles.add(temp);

            }
        }
        type = "zip";
        // Each format switch rewrites the name's extension through changeEditTextType, so the name
        // and type stay in step.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb1:
                        type = "rar";
                        break;
                    case R.id.rb2:
                        type = "7z";
                        break;
                    case R.id.rb3:
                        type = "zip";
                        break;
                }
                changeEditTextType(type);
            }
        });
        // Both fields take no focus, so their text changes only through this code.
        et_src_name.setFocusable(false);
        et_des_path.setFocusable(false);
    }

    /**
     * Suffix for the button checked right now, used only for the first name in init.
     */
    private String getCompressSuffix() {
        switch (mRadioGroup.getCheckedRadioButtonId()) {
            case R.id.rb1:
                return ".rar";
            case R.id.rb2:
                return ".7z";
            case R.id.rb3:
                return ".zip";
            default:
                return "";
        }
    }

    /**
     * Cuts at the last dot only: "a.b.txt" gives "a.b"; a name with no dot comes back as it is.
     */
    private String getName(String name) {
        return name.contains(".")
                ? name.substring(0, name.lastIndexOf("."))
                : name;
    }

    /**
     * Replaces the last extension of the shown name: "photo.zip" with type "7z" becomes
     * "photo.7z", and "photo" becomes "photo.7z".
     */
    private void changeEditTextType(String type) {

        String src = et_src_name.getText().toString().trim();
        String srcName = getName(src);
        StringBuilder result = new StringBuilder(srcName).append(".").append(type);
        et_src_name.setText(result.toString());
        mNameHorizontalScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout),
                this); // 添加广告
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            // Checks the extension first; when payment applies and the feature is locked, the
            // UnVipBean row for this user decides: no row, or hasCompress false, allows one more
            // run, while a past compress sends the user to buy VIP.
            case R.id.btn_confirm:
                if (isCanCompress(et_src_name.getText().toString())) {
                    if (CacheUtils.isNeedPay()) {
                        if (CacheUtils.canUse(FeatureEnum.ZIP)) {
                            doCompress();
                        } else {
                            //已经压缩过一次则需要购买VIP
                            List<UnVipBean> unVipBeans = LitePal.where("userID like ? ", CacheUtils.getUserID(FeatureEnum.ZIP)).find(UnVipBean.class);
                            if (unVipBeans != null && unVipBeans.size() > 0 && unVipBeans.get(0).isHasCompress()) {
                                PayManager.goToBuyVIP(this);
                            } else {
                                doCompress();
                            }
                        }
                    } else {
                        doCompress();
                    }
                } else {
                    Toast.makeText(this, "不支持的压缩格式", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.btn_scan:
                Intent intent = new Intent(CompressSettingActivity.this, WaitCompressActivity.class);
                // Passes the same shared list, so the next screen sees the current selection.
                intent.putStringArrayListExtra("checkPath", srcFiles);
                startActivity(intent);
                break;
            case R.id.btn_choose:
                // Sticky post, so the screen started next can still get the event after it
                // subscribes.
                EventBus.getDefault().postSticky(new CheckFilesEvent(3, null));
                startActivity(new Intent(CompressSettingActivity.this, PastFileViewActivity.class));
                break;
            case R.id.btn_set_psd:
                setPsd();
                break;
            case R.id.btnBack:
                finish();
                break;
            case R.id.tv_volume_size:
                showVolumeSizePopupWindow();
                break;
            case R.id.tv_volume_unit:
                showVolumeUnitPopupWindow();
                break;
        }

    }

    /**
     * Case-insensitive match of the name's extension against the three formats; any other
     * extension, or none, returns false.
     */
    private boolean isCanCompress(String fileName) {
        String[] canCompress = new String[]{"zip", "7z", "rar"};
        for (String ext : canCompress) {
            if (FileUtil.getExtFromFilename(fileName).equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        //再次进入
        if (TextUtils.isEmpty(destpath)) {
            et_des_path.setText(DEFAULT_PATH);
        } else {
            et_des_path.setText(destpath);
        }

        if (isCancel) {
            isCancel = false;
            finish();
        }
    }

    private void setPsd() {
        final SetPwdDialog setPwdDialog = new SetPwdDialog();
        setPwdDialog.show(this, getSupportFragmentManager(), new DialogClickListener() {
            @Override
            public void onConfirmClicked(String pwd) {
                passsword = pwd;
                setPwdDialog.dismiss();
            }

            @Override
            public void onCancelClicked() {
                passsword = "";
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        passsword = "";
        srcFiles = null;
    }

    public static String compress_name = "1111";

    public static String destpath;
    private AlertDialog dialog;
    private Map<String, List<FilePathInfo>> srcMap;
    private StringBuilder sFileNameBuilder = new StringBuilder();

    /**
     * Renames on disk happen before doArchiver starts and are undone only in onEndArchiver through
     * srcMap, so both steps must keep using the same map.
     */
    private void doCompress() {
        String destDir = et_des_path.getText().toString().trim();

        // Only the default label is replaced; any other path is used as typed.
        destDir = destDir.replace(DEFAULT_PATH, FileUtil.getCompressDirectory());
        String savePath;
        // Avoids a doubled separator when the destination already ends with "/".
        if (destDir.endsWith("/")) {
            savePath = destDir + et_src_name.getText().toString().trim();
        } else {
            savePath = destDir + java.io.File.separator + et_src_name.getText().toString().trim();
        }

        File desDir = new File(destDir);
        if (!desDir.exists()) {
            // mkdir creates only the last folder, so a missing parent leaves the folder uncreated.
            desDir.mkdir();
        }

        int volumeSize = getVolumeSize();
        String volumeUnit = getVolumeUnit();
        // Before a split run, parts matching the output name are deleted, so old parts don't mix
        // with the new ones.
        if (volumeSize > 0) {
            deleteVolumeFiles(new File(savePath));
        }

        // The password, type and file list are copied into locals so the archive uses the values
        // chosen at this moment, even if the fields change before the job reads them; the renames
        // below change only the copy, so a retry starts from the picked paths.
        final String passsword = this.passsword;
        String type = this.type;
        ArrayList<String> srcFiles = new ArrayList<>(CompressSettingActivity.srcFiles);

        //重名处理
        srcMap.clear();
        for (int i = 0; i < srcFiles.size(); i++) {
            String fileName = srcFiles.get(i);
            //排除全路径名的冲突，处理文件名的冲突
            int cutIndex = fileName.lastIndexOf("/");
            // The key keeps the leading "/": "/a/x.txt" and "/b/x.txt" both map to "/x.txt".
            String fileSimpleName = cutIndex != -1 ? fileName.substring(cutIndex) : fileName;

            List<FilePathInfo> filePaths = srcMap.get(fileSimpleName);

            // The first path with a given name keeps its name and gets an empty list; only later
            // paths with that name are renamed.
            if (filePaths == null) {
                //没有记录
                filePaths = new ArrayList<>(3);
                srcMap.put(fileSimpleName, filePaths);
            } else {
                //文件名相同
                //再次检测其中有没有相同文件名的路径
                String newSimpleName = buildNewName(fileSimpleName);
                for (int j = 0; j < filePaths.size(); j++) {
                    FilePathInfo tmpFilePathInfo = filePaths.get(j);
                    //如果存在相同文件名的重命名路径  改一下   确保一下重名的问题
                    if (tmpFilePathInfo.renamePath.endsWith(newSimpleName)) {
                        newSimpleName = buildNewName(fileSimpleName);
                        break;
                    }
                }

                File srcFile = new File(fileName);
                // Because the simple name starts with "/", joining it to the parent gives a full
                // path such as "/b/x_new_<uuid>.txt".
                String newName = srcFile.getParent() + newSimpleName;

                // The rename changes the real file, so it must be undone in onEndArchiver even if
                // archiving fails.
                if (srcFile.renameTo(new File(newName))) {
                    //修改成功，记录到map中
                    FilePathInfo newFilePathInfo = new FilePathInfo();
                    newFilePathInfo.srcPath = fileName;
                    newFilePathInfo.renamePath = newName;
                    filePaths.add(newFilePathInfo);

                    //修改list中文件路径
                    srcFiles.set(i, newName);
                } else {
                    //修改失败，移除该文件
                    srcFiles.remove(i);
                    i--;
                }
            }

        }

        ArchiverManager.getInstance().doArchiver(srcFiles.toArray(new String[srcFiles.size()]), savePath, passsword, type,
                volumeSize, volumeUnit, new IArchiverListener() {
                    @Override
                    public void onStartArchiver() {
                        dialog = new SpotsDialog.Builder()
                                .setContext(CompressSettingActivity.this)
                                .setMessage("文件压缩中...")
                                .setCancelable(false)
                                .build();
                        // The dialog is built every time but shown only while the activity is not
                        // closing.
                        if (!isFinishing()) {
                            dialog.show();
                        }

                    }

                    @Override
                    public void onProgressArchiver(int index, int total) {

                    }

                    @Override
                    public void onEndArchiver(boolean result) {
                        //把重命名的文件改回原始文件名
                        for (Map.Entry<String, List<FilePathInfo>> entry : srcMap.entrySet()) {
                            List<FilePathInfo> filePathInfos = entry.getValue();
                            if (filePathInfos != null && !filePathInfos.isEmpty()) {
                                for (int j = 0; j < filePathInfos.size(); j++) {
                                    FilePathInfo filePathInfo = filePathInfos.get(j);
                                    File oldName = new File(filePathInfo.srcPath);
                                    File newName = new File(filePathInfo.renamePath);
                                    newName.renameTo(oldName);
                                }
                            }
                        }


                        if (result) {
                            EventBus.getDefault().post(new RefreshFileViewEvent());
                            Toast.makeText(CompressSettingActivity.this, "压缩成功", Toast.LENGTH_SHORT).show();
                            // Runs after the renames are reversed and before finish, using the
                            // same savePath and volume size as the run.
                            saveCompressHistory(savePath, volumeSize);
                            //压缩成功记录 有的话 改成 true 没有的话添加

                            if (CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP)) {
                                List<UnVipBean> unVipBeans = LitePal.where("userID like ? ", CacheUtils.getUserID(FeatureEnum.ZIP)).find(UnVipBean.class);
                                if (unVipBeans == null || unVipBeans.size() == 0) {
                                    UnVipBean bean = new UnVipBean();
                                    bean.setUserID(CacheUtils.getUserID(FeatureEnum.ZIP));
                                    bean.setHasCompress(true);
                                    bean.save();
                                } else {
                                    UnVipBean bean = unVipBeans.get(0);
                                    bean.setHasCompress(true);
                                    bean.save();
                                }
                            }
                            //跳转到文件浏览界面
                            Intent goToFileViewIntent = new Intent(CompressSettingActivity.this, FileViewActivity.class);
                            // Opens the folder that holds the archive rather than the archive
                            // itself.
                            goToFileViewIntent.putExtra("path", new File(savePath).getParentFile().getAbsolutePath());
                            startActivity(goToFileViewIntent);
                            EventBus.getDefault().post(new CompressMessageEvent.FinishActivityMessageEvent());
                            finish();
                        } else {
                            Toast.makeText(CompressSettingActivity.this, "压缩失败", Toast.LENGTH_SHORT).show();
                        }

                        // Dismissed after the toast and navigation; null only if onStartArchiver
                        // never ran.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * 返回新名称
     *
     * @param srcFileName "/test.rar"
     * @return "/test_new_xxx.rar"
     */
    private String buildNewName(String srcFileName) {
        // The builder is a shared field, so it is emptied first; without an extension, "/notes"
        // becomes "/notes_new_<uuid>".
        sFileNameBuilder.delete(0, sFileNameBuilder.length());
        sFileNameBuilder.append(srcFileName);

        // The marker goes before the last dot, so the extension stays last and the file keeps its
        // type.
        int extIndex = sFileNameBuilder.lastIndexOf(".");
        if (extIndex != -1) {
            //有后缀
            sFileNameBuilder.insert(extIndex, "_new_" + UUID.randomUUID());
        } else {
            //没后缀
            sFileNameBuilder.append("_new_" + UUID.randomUUID());
        }

        return sFileNameBuilder.toString();
    }

    /**
     * Does nothing when the output folder is missing; otherwise it deletes every file
     * VolumeFileNameFilter matches for this name.
     */
    private void deleteVolumeFiles(File file) {
        File parentDir = file.getParentFile();
        if (!parentDir.exists()) {
            return;
        }

        File[] files = parentDir.listFiles(new VolumeFileNameFilter(file.getName()));
        if (files != null && files.length != 0) {
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                f.delete();
            }
        }
    }

    /**
     * Position 0 returns 0 (no split) and the last entry returns 5 whatever its text; any other
     * entry is parsed, and text that isn't a number also gives 0.
     */
    private int getVolumeSize() {
        String volumeSize = mVolumeSizeArray[mVolumeSizePosition];
        if (mVolumeSizePosition == 0) {
            return 0;
        }

        if (mVolumeSizePosition == mVolumeSizeArray.length - 1) {
            return 5;
        }

        try {
            return Integer.parseInt(volumeSize);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Maps the shown unit to a lowercase one-letter code; an unknown label falls back to "m".
     */
    private String getVolumeUnit() {
        String volumeUnit = mVolumeUnitArray[mVolumeUnitPosition];

        if ("B".equals(volumeUnit)) {
            return "b";
        } else if ("KB".equals(volumeUnit)) {
            return "k";
        } else if ("MB".equals(volumeUnit)) {
            return "m";
        } else if ("GB".equals(volumeUnit)) {
            return "g";
        }

        return "m";
    }

    /**
     * The output file is missing after a split run when parts were written under other names
     * instead; the parts are then found by VolumeFileNameFilter.
     */
    private void saveCompressHistory(String destPath, int volumeSize) {
        long time = System.currentTimeMillis();
        File compressFile = new File(destPath);
        if (!compressFile.exists() && volumeSize > 0) {
            //等分压缩
            File outputDir = compressFile.getParentFile();
            if (!outputDir.exists()) {
                return;
            }

            File[] files = outputDir.listFiles(new VolumeFileNameFilter(compressFile.getName()));
            if (files == null || files.length == 0) {
                return;
            }

            // A single part counts only if the text after the archive name and one more character
            // parses to 1: a part named "a.zip.001" for "a.zip" gives "001", that is 1, and is
            // renamed to the plain name.
            if (files.length == 1) {
                String numPartStr = files[0].getName().substring(compressFile.getName().length() + 1);
                int numPart = -1;
                try {
                    numPart = Integer.parseInt(numPartStr);
                } catch (NumberFormatException ignored) {
                }
                // Any other number, or text that isn't a number, leaves the part as it is and
                // saves no history.
                if (numPart != 1) {
                    return;
                }

                //更改文件名
                files[0].renameTo(compressFile);
                HistoryFileBean historyFileBean = new HistoryFileBean();
                historyFileBean.setType("compress");
                historyFileBean.setFilePath(destPath);
                historyFileBean.setVisitTime(time);
                historyFileBean.save();
            } else {
                // With several parts, each one gets its own history row, all with the same time.
                for (int i = 0; i < files.length; i++) {
                    HistoryFileBean historyFileBean = new HistoryFileBean();
                    historyFileBean.setType("compress");
                    historyFileBean.setFilePath(files[i].getPath());
                    historyFileBean.setVisitTime(time);
                    historyFileBean.save();
                }
            }

            return;
        }

        // Reached when the output file exists, or when the run was not split, and records one row
        // for the archive path.
        HistoryFileBean historyFileBean = new HistoryFileBean();
        historyFileBean.setType("compress");
        historyFileBean.setFilePath(destPath);
        historyFileBean.setVisitTime(time);
        historyFileBean.save();

    }

    /**
     * The popup is built on first use and kept; later calls only show it again if it isn't already
     * showing.
     */
    private void showVolumeSizePopupWindow() {
        if (mVolumeSizePopupWindow == null) {
            //init popup window
            SelectVolumeAdapter selectVolumeAdapter = new SelectVolumeAdapter(this, mVolumeSizeArray);
            AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mVolumeSizePopupWindow.dismiss();
                    // The chosen index is stored and read later by getVolumeSize when confirm is
                    // pressed.
                    mVolumeSizePosition = position;
                    mTvVolumeSize.setText(mVolumeSizeArray[position]);
                }
            };

            mVolumeSizePopupWindow = initPopupWindow(selectVolumeAdapter, itemClickListener);
        }

        if (isFinishing() || mVolumeSizePopupWindow.isShowing()) {
            return;
        }

        mVolumeSizePopupWindow.showAsDropDown(mTvVolumeSize);
    }

    private void showVolumeUnitPopupWindow() {
        if (mVolumeUnitPopupWindow == null) {
            //init popup window
            SelectVolumeAdapter selectVolumeAdapter = new SelectVolumeAdapter(this, mVolumeUnitArray);
            AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mVolumeUnitPopupWindow.dismiss();
                    // The stored index is read by getVolumeUnit during doCompress.
                    mVolumeUnitPosition = position;
                    mTvVolumeUnit.setText(mVolumeUnitArray[position]);
                }
            };

            mVolumeUnitPopupWindow = initPopupWindow(selectVolumeAdapter, itemClickListener);
        }

        if (isFinishing() || mVolumeUnitPopupWindow.isShowing()) {
            return;
        }

        mVolumeUnitPopupWindow.showAsDropDown(mTvVolumeUnit);
    }

    private PopupWindow initPopupWindow(SelectVolumeAdapter selectVolumeAdapter,
                                        AdapterView.OnItemClickListener itemClickListener) {
        int count = selectVolumeAdapter.getCount();
        // Height is 24 dp times the entry count, so the list shows every entry without scrolling;
        // width is the screen width minus 25 dp.
        int itemHeight = (int) ScreenUtils.dip2px(24);
        LayoutInflater layoutInflater = getLayoutInflater();
        ListView listView = (ListView) layoutInflater.inflate(R.layout.popup_list, null);
        listView.setAdapter(selectVolumeAdapter);
        listView.setOnItemClickListener(itemClickListener);
        int width = getResources().getDisplayMetrics().widthPixels - (int) ScreenUtils.dip2px(25);
        // The focusable flag lets the popup take touches and the back key while it is shown.
        PopupWindow popupWindow = new PopupWindow(listView, width, itemHeight * count, true);
        popupWindow.setOutsideTouchable(true);
        // A transparent background is set so touches outside the popup can close it on platform
        // versions that need a background for that.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        return popupWindow;
    }
}
