/*
 * Collects settings for building an archive from a list of source paths and runs the job through
 * ArchiverManager. Sources arrive as the "scrPaths" intent extra or as a sticky
 * TransactionDataMessageEvent. Either way they fill the static srcFiles list and propose an output
 * name from the first source. On confirm, doCompress temporarily renames sources whose last path
 * segments clash, rewrites the exclude list and starts the archiver. Its listener restores the
 * renames, saves history and opens the destination. The static destpath, isCancel and srcFiles
 * carry state across screens and are read back in onRestart and onEndArchiver.
 */
package com.dravetix.seven_z.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.yingyongduoduo.ad.ADControl;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.adapter.SelectVolumeAdapter;
import com.dravetix.seven_z.archiver.ArchiverManager;
import com.dravetix.seven_z.archiver.IArchiverListener;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.callback.DialogClickListener;
import com.dravetix.seven_z.dao.FilePathInfo;
import com.dravetix.seven_z.dao.HistoryFileBean;
import com.dravetix.seven_z.dao.UnVipBean;
import com.dravetix.seven_z.event.CheckFilesEvent;
import com.dravetix.seven_z.event.RefreshFileViewEvent;
import com.dravetix.seven_z.fileHelper.FileUtil;
import com.dravetix.seven_z.net.net.CacheUtils;
import com.dravetix.seven_z.net.net.constants.FeatureEnum;
import com.dravetix.seven_z.pay.PayManager;
import com.dravetix.seven_z.utils.CompressMessageEvent;
import com.dravetix.seven_z.utils.ScreenUtils;
import com.dravetix.seven_z.utils.VolumeFileNameFilter;
import com.dravetix.seven_z.weight.SetPwdDialog;
import com.dravetix.seven_z.weight.SimpleToolbar;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

public class ComSetActivity extends BaseActivity {


    private String[] mVolumeUnitArray;//分卷单位数组
    private TextView mTvVolumeUnit;//分卷大小单位
    /**
     * Index into mVolumeUnitArray; init starts it at 2, the unit popup changes it, and
     * getVolumeUnit reads it.
     */
    private int mVolumeUnitPosition;//分卷大小单位选择位置
    private String[] mVolumeSizeArray;//分卷大小数组
    private TextView mTvVolumeSize;//分卷大小
    /**
     * Index into mVolumeSizeArray; it stays 0 until the size popup picks an item, and
     * getVolumeSize treats 0 as no splitting.
     */
    private int mVolumeSizePosition;//分卷大小选择位置
    /**
     * Both popups are built on the first tap and reused afterwards.
     */
    private PopupWindow mVolumeUnitPopupWindow;//选择弹窗
    private PopupWindow mVolumeSizePopupWindow;//选择弹窗
    private SimpleToolbar toolBar;
    private HorizontalScrollView mNameHorizontalScrollView;
    private Button btn_choose, btn_confirm, btn_cancel, btn_set_psd, btn_scan;
    private RadioGroup mRadioGroup;
    /**
     * Archive format handed to the archiver; init sets "zip" and the radio group switches it
     * between rar, 7z and zip.
     */
    private String type;
    /**
     * Password handed to the archiver; the dialog sets it, and a dialog cancel or onDestroy resets
     * it to empty.
     */
    private String passsword = "";
    /**
     * Paths removed in the waiting list, delivered by processDeleteWaitCompressFile; doCompress
     * rewrites each entry in place to a name relative to the parent of the source it lies under.
     */
    private ArrayList<String> excludeList;
    /**
     * Static, so other screens and this activity's callbacks share one source list; onDestroy sets
     * it to null, which is why onEndArchiver checks for null.
     */
    public static ArrayList<String> srcFiles;
    /**
     * onRestart shows destpath as the destination when it is not empty, otherwise the default
     * folder.
     */
    public static String destpath, compress_name = "1111";
    /**
     * Computed once when the class is loaded; doCompress swaps this prefix for a fresh
     * getCompressDirectory result.
     */
    private static final String DEFAULT_PATH = FileUtil.getCompressDirectory();
    private TextView et_des_path, et_src_name;
    private AlertDialog dialog;
    String[] scrPaths;
    /**
     * Set when the waiting screen clears every source; onRestart resets it and closes this screen.
     */
    public static boolean isCancel;

    /**
     * Keyed by the last path segment including its leading slash, so /x/a.txt and /y/a.txt share
     * the key "/a.txt"; each list holds the renames made for later sources with that key.
     */
    private Map<String, List<FilePathInfo>> srcMap;
    /**
     * buildNewName clears this shared builder before each use, so its contents hold only the
     * latest generated name.
     */
    private StringBuilder sFileNameBuilder = new StringBuilder();

    @Override
    public int getLayoutID() {
        return R.layout.activity_compress_setting;
    }

    @Override
    public void init() {
        srcMap = new HashMap<>();
        mVolumeUnitArray = getResources().getStringArray(R.array.volume_unit_array);
        mVolumeSizeArray = getResources().getStringArray(R.array.volume_size_array);
        // Default unit index; getVolumeUnit maps whatever string sits there and falls back to "m"
        // for an unknown one.
        mVolumeUnitPosition = 2;

        mTvVolumeSize = findViewById(R.id.tv_volume_size);
        mTvVolumeUnit = findViewById(R.id.tv_volume_unit);
        mTvVolumeSize.setOnClickListener(this);
        mTvVolumeUnit.setOnClickListener(this);

        mNameHorizontalScrollView = findViewById(R.id.name_scrollview);
        btn_scan = findViewById(R.id.btn_scan);
        btn_choose = findViewById(R.id.btn_choose);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_set_psd = findViewById(R.id.btn_set_psd);
        mRadioGroup = findViewById(R.id.rg);
        et_des_path = findViewById(R.id.et_des_path);
        et_src_name = findViewById(R.id.et_src_name);
        toolBar = findViewById(R.id.toolBar);
        toolBar.setMainTitle("压缩文件设置");
        adControl = new ADControl();

        btn_scan.setOnClickListener(this);
        btn_choose.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        btn_set_psd.setOnClickListener(this);
        toolBar.setBackClickListener(this);
        // A fresh list each time the screen is created, replacing any list left by an earlier
        // instance.
        srcFiles = new ArrayList<>();
        scrPaths = getIntent().getStringArrayExtra("scrPaths");
        et_des_path.setText(DEFAULT_PATH);

        // The name is the first source's name without its last extension, plus the checked
        // format's suffix: /sd/photo.jpg with zip checked gives photo.zip.
        if (scrPaths != null)
            et_src_name.setText(getName(FileUtil.getNameFromFilepath(scrPaths[0])) + getCompressSuffix());

        // On Android R and later the choose button is hidden, so this screen offers no way to open
        // PastFilePreviewActivity.
        if (FileUtil.isAndroidRVersion(ComSetActivity.this)) {
            btn_choose.setVisibility(View.GONE);
        } else {
            btn_choose.setVisibility(View.VISIBLE);
        }
        // Delayed so the scroll happens after the view has had time to lay out the name; scrolling
        // right keeps the name's extension in view.
        mNameHorizontalScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mNameHorizontalScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);

        if (scrPaths != null) {
            for (String tempFile : scrPaths) {
                srcFiles.add(tempFile);
            }
        }
        type = "zip";

        // An unmatched id leaves type unchanged, yet changeEditTextType still rewrites the name's
        // extension with it.
        this.mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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

        // Neither field takes focus, so the user cannot type into them directly.
        et_src_name.setFocusable(false);
        et_des_path.setFocusable(false);

        // Only for sources from the intent; the event handler runs checkName for its own sources.
        if (scrPaths != null)
            checkName();

        // Registered at the end of init, so the name field and radio group exist when a pending
        // sticky event is delivered during register.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Removing the sticky event first means it is handled once and not delivered again to a later
     * registration. The data must be a non-empty String array, because the name is built from its
     * first element, and the new paths replace srcFiles entirely.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void processTransactionDataMessageEvent(CompressMessageEvent.TransactionDataMessageEvent transactionDataMessageEvent) {
        EventBus.getDefault().removeStickyEvent(transactionDataMessageEvent);
        scrPaths = (String[]) transactionDataMessageEvent.data;
        et_src_name.setText(getName(FileUtil.getNameFromFilepath(scrPaths[0])) + getCompressSuffix());
        srcFiles.clear();
        for (String str : scrPaths)
            srcFiles.add(str);
        checkName();
    }

    /**
     * nameIndex is the collision counter used by checkName. It is never reset, so a second set of sources
     * goes on counting from the last value.
     */
    int nameIndex = 1;

    /**
     * Recurses until the name is free: if photo.zip exists in the destination, nameIndex becomes 2
     * and photo_2.zip is tried, then photo_3.zip, and so on. Each try rebuilds the name from
     * scrPaths[0] and reads the destination field as it stands.
     */
    private void checkName() {
        String filePath = et_des_path.getText().toString() + File.separator + et_src_name.getText().toString();
        File file = new File(filePath);
        if (file.exists()) {
            nameIndex++;
            et_src_name.setText(getName(FileUtil.getNameFromFilepath(scrPaths[0])) + "_" + nameIndex + getCompressSuffix());
            checkName();
        }
    }

    /**
     * Returns the extension with its dot for the checked radio button, or an empty string when
     * none of the three is checked, for example when the group reports -1.
     */
    private String getCompressSuffix() {
        int id = mRadioGroup.getCheckedRadioButtonId();
        switch (id) {
            case R.id.rb1:
                return ".rar";

            case R.id.rb2:
                return ".7z";

            case R.id.rb3:
                return ".zip";
        }
        return "";
    }

    /**
     * Drops everything from the last dot on: a.tar.gz gives a.tar, a name without a dot comes back
     * unchanged, and a name starting with its only dot becomes empty.
     */
    private String getName(String name) {
        if (name.contains("."))
            return name.substring(0, name.lastIndexOf("."));
        return name;
    }

    /**
     * Swaps the current extension for the new format, so photo_2.zip becomes photo_2.7z; a name
     * without a dot simply gains the extension.
     */
    private void changeEditTextType(String type) {
        String text = et_src_name.getText().toString().trim();
        et_src_name.setText(getName(text) + "." + type);
        this.mNameHorizontalScrollView.fullScroll(View.FOCUS_RIGHT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btn_choose:
                // Posted sticky, so the event stays available to subscribers that register after
                // the post, including any in the screen started next.
                EventBus.getDefault().postSticky(new CheckFilesEvent(3, null));
                Intent intent = new Intent(this, PastFilePreviewActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_scan:
                Intent intent_scan = new Intent(this, WaitComActivity.class);
                // startActivity only queues the launch, so the sticky source list posted just
                // after is already pending by the time the new screen can register.
                intent_scan.putStringArrayListExtra("excludeList", excludeList);
                startActivity(intent_scan);
                CompressMessageEvent.WaitTransactionDataMessageEvent transactionDataMessageEvent = new CompressMessageEvent.WaitTransactionDataMessageEvent();
                transactionDataMessageEvent.data = srcFiles;
                EventBus.getDefault().postSticky(transactionDataMessageEvent);
                break;
            case R.id.btn_confirm:
                // The name's extension must be zip, 7z or rar, compared without case. When payment
                // is required and the ZIP feature is not available, compression is still allowed
                // until an UnVipBean records a finished one; after that the user is sent to buy
                // VIP instead.
                String fileName = et_src_name.getText().toString();
                if (isCanCompress(fileName)) {
                    if (!CacheUtils.isNeedPay()) {
                        doCompress();
                    } else {
                        if (CacheUtils.canUse(FeatureEnum.ZIP)) {
                            doCompress();
                        } else {
                            List<UnVipBean> list = LitePal.findAll(UnVipBean.class);
                            if (list != null && list.size() > 0
                                    && list.get(0).isHasCompress()) {
                                PayManager.goToBuyVIP(this);
                            } else {
                                doCompress();
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, "不支持的压缩格式", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_set_psd:
                setPsd();
                break;
            case R.id.tv_volume_size:
                showVolumeSizePopupWindow();
                break;
            case R.id.tv_volume_unit:
                showVolumeUnitPopupWindow();
                break;
        }
    }

    private boolean isCanCompress(String name) {
        String[] arch = new String[]{"zip", "7z", "rar"};
        for (String str : arch) {
            if (FileUtil.getExtFromFilename(name).equalsIgnoreCase(str))
                return true;
        }
        return false;
    }

    /**
     * Runs when the user comes back from another screen: the destination field is refreshed from
     * the static destpath, and if the waiting screen cleared every source this screen closes too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (TextUtils.isEmpty(destpath))
            et_des_path.setText(DEFAULT_PATH);
        else
            et_des_path.setText(destpath);
        if (isCancel) {
            isCancel = false;
            finish();
        }
    }

    /**
     * Cancel clears the password; confirm stores the entered one and closes the dialog. A new
     * dialog is built on each tap.
     */
    private void setPsd() {
        SetPwdDialog setPwdDialog = new SetPwdDialog();
        setPwdDialog.show(ComSetActivity.this, getSupportFragmentManager(), new DialogClickListener() {

            @Override
            public void onCancelClicked() {
                passsword = "";
            }

            @Override
            public void onConfirmClicked(String password) {
                passsword = password;
                setPwdDialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With the static list set to null here, a callback that runs later, such as
        // onEndArchiver, finds null instead of this screen's paths.
        passsword = "";
        srcFiles = null;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Order matters: the target path is built, old volumes are removed, clashing sources are
     * renamed, excluded paths are made relative, and only then is the archiver started. Its
     * listener undoes the renames when it ends.
     */
    private void doCompress() {

        String trg_dir = et_des_path.getText().toString().trim();
        // Replaces the prefix cached at class load with the value getCompressDirectory returns
        // now.
        trg_dir = trg_dir.replace(DEFAULT_PATH, FileUtil.getCompressDirectory());
        String trg_name = et_src_name.getText().toString().trim();
        String trg;

        // Avoids a double separator when the folder already ends with a slash.
        if (trg_dir.endsWith("/"))
            trg = trg_dir + trg_name;
        else
            trg = trg_dir + File.separator + trg_name;

        //添加多文件夹的
        File file_dir = new File(trg_dir);
        // mkdir creates only the last folder, so a destination whose parent is missing is not
        // created.
        if (!file_dir.exists()) {
            file_dir.mkdir();
        }

        int volumeSize = getVolumeSize();
        String volumeUnit = getVolumeUnit();

        if (volumeSize > 0) {//分卷时先删除原有的分卷文件
            deleteVolumeFiles(new File(trg));
        }

        // Cleared for each run, so onEndArchiver restores only the renames made in this run.
        srcMap.clear();
        for (int i = 0; i < srcFiles.size(); i++) {
            String path = srcFiles.get(i);
            String name;
            // name keeps the leading slash, so /sd/a/x.txt gives /x.txt, and file.getParent() +
            // newName below forms a full path without another separator.
            int position = path.lastIndexOf("/");
            if (position != -1) {
                name = path.substring(position);
            } else {
                name = path;
            }

            // The first source with a given last segment only creates the entry and keeps its
            // path; each later one is renamed so the archive gets distinct top-level names. With
            // /sd/a/x.txt then /sd/b/x.txt, the second becomes /sd/b/x_new_<uuid>.txt.
            List<FilePathInfo> list = srcMap.get(name);
            if (list != null) {
                //同级已存在同名
                String newName = buildNewName(name);
                // If a rename already made for this key ends with the generated name, one more
                // name is drawn; the random UUID makes a repeat unlikely.
                for (int j = 0; j < list.size(); j++) {
                    //之前生成重命名中，出现了和重命名的路径一样的
                    if (list.get(j).renamePath.endsWith(newName)) {
                        newName = buildNewName(name);
                        break;
                    }
                }

                File file = new File(path);
                String newPath = file.getParent() + newName;
                // The rename moves the real file on disk; onEndArchiver undoes it.
                boolean rename = file.renameTo(new File(newPath));
                if (rename) {
                    FilePathInfo info = new FilePathInfo();
                    info.srcPath = path;
                    info.renamePath = newPath;
                    list.add(info);

                    srcFiles.set(i, newPath);
                } else {
                    //重命名失败不进行压缩
                    srcFiles.remove(i);
                    // Stepping i back keeps the loop from skipping the element that shifted into
                    // slot i after the removal.
                    i--;
                }
            } else {
                list = new ArrayList<>(3);
                srcMap.put(name, list);
            }
        }

        // Each excluded absolute path is rewritten relative to the parent of the first source it
        // starts with: source /sd/a/docs and excluded /sd/a/docs/b.txt give docs/b.txt. Entries
        // under no source stay as they are.
        if (excludeList != null && !excludeList.isEmpty()) {
            for (int i = 0; i < excludeList.size(); i++) {
                String exPath = excludeList.get(i);
                for (int j = 0; j < srcFiles.size(); j++) {
                    String path = srcFiles.get(j);
                    if (exPath.startsWith(path)) {
                        String name = exPath.substring(path.lastIndexOf("/") + 1);
                        excludeList.set(i, name);
                        break;
                    }
                }
            }
        }

        // volumeSize 0 means no splitting; volumeUnit is one of b, k, m or g from getVolumeUnit.
        ArchiverManager.getInstance().doArchiver(srcFiles.toArray(new String[srcFiles.size()]), excludeList, trg, passsword, type,
                volumeSize, volumeUnit, new IArchiverListener() {
                    @Override
                    public void onStartArchiver() {
                        // The user cannot cancel the progress dialog, and it is not shown if the
                        // screen is already finishing; onEndArchiver dismisses it.
                        dialog = new SpotsDialog.Builder()
                                .setContext(ComSetActivity.this)
                                .setMessage("文件压缩中...")
                                .setCancelable(false)
                                .build();
                        if (!ComSetActivity.this.isFinishing()) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onProgressArchiver(int fileNum, int folderNum) {

                    }

                    @Override
                    public void onEndArchiver(boolean success) {
                        // Every renamed source is renamed back to its original path, whether the
                        // archive succeeded or failed, and srcFiles gets the original path back so
                        // that a retry finds the file.
                        for (Map.Entry<String, List<FilePathInfo>> entry : srcMap.entrySet()) {
                            List<FilePathInfo> list = entry.getValue();
                            if (list != null && !list.isEmpty()) {
                                for (int i = 0; i < list.size(); i++) {
                                    FilePathInfo info = list.get(i);
                                    File file = new File(info.srcPath);
                                    new File(info.renamePath).renameTo(file);
                                    int index = srcFiles == null ? -1 : srcFiles.indexOf(info.renamePath);
                                    if (index != -1) {
                                        srcFiles.set(index, info.srcPath);
                                    }
                                }
                            }
                        }

                        // On success the history and the file list are updated, the destination
                        // folder opens in FilePreviewActivity, and a finish event plus finish()
                        // close this screen.
                        if (success) {
                            //add to history
                            saveCompressHistory(trg, volumeSize);

                            // Records that the free compression has been used, by creating the
                            // first UnVipBean or updating the existing first one; onClick reads
                            // this flag to send the user to buy VIP next time.
                            if (CacheUtils.isNeedPay()) {
                                //首次，存入数据库。  非首次修改布尔状态
                                if (!CacheUtils.canUse(FeatureEnum.ZIP)) {
                                    List<UnVipBean> list = LitePal.findAll(UnVipBean.class);
                                    if (list == null || list.size() == 0) {
                                        UnVipBean unVipBean = new UnVipBean();
                                        unVipBean.setHasCompress(true);
                                        unVipBean.save();
                                    } else {
                                        UnVipBean bean = list.get(0);
                                        bean.setHasCompress(true);
                                        bean.save();
                                    }
                                }
                            }

                            Toast.makeText(ComSetActivity.this, "压缩成功", Toast.LENGTH_SHORT).show();
                            // 压缩文件发生改变发布事件
                            EventBus.getDefault().post(new RefreshFileViewEvent());
                            Intent intent1 = new Intent(ComSetActivity.this, FilePreviewActivity.class);
                            intent1.putExtra("path", new File(trg).getParentFile().getAbsolutePath());
                            startActivity(intent1);
                            EventBus.getDefault().post(new CompressMessageEvent.FinishActivityMessageEvent());
                            finish();
                        } else {
                            Toast.makeText(ComSetActivity.this, "压缩失败", Toast.LENGTH_SHORT).show();
                        }
                        // Dismissed after the result handling in both outcomes; the null check
                        // covers a run where onStartArchiver did not build it.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Inserts _new_ and a random UUID before the last dot, or appends them when there is none:
     * /x.txt gives /x_new_<uuid>.txt. toString returns a new string, so the result stays valid
     * after the builder is reused.
     */
    private String buildNewName(String name) {
        sFileNameBuilder.delete(0, sFileNameBuilder.length());
        sFileNameBuilder.append(name);
        int index = sFileNameBuilder.lastIndexOf(".");
        if (index != -1) {
            sFileNameBuilder.insert(index, "_new_" + UUID.randomUUID());
        } else {
            sFileNameBuilder.append("_new_" + UUID.randomUUID());
        }
        return sFileNameBuilder.toString();
    }

    /**
     * Removes every file in the target's folder that VolumeFileNameFilter accepts for the target's
     * name, so leftover volumes from an earlier split cannot mix with the new ones. A missing
     * folder or no match returns without doing anything.
     */
    private void deleteVolumeFiles(File file) {
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            return;
        }
        File[] volumeFiles = parentFile.listFiles(new VolumeFileNameFilter(file.getName()));
        if (volumeFiles == null || volumeFiles.length == 0) {
            return;
        }
        for (int i = 0; i < volumeFiles.length; i++) {
            volumeFiles[i].delete();
        }
    }

    /**
     * Index 0 means no splitting and returns 0; the last entry always yields 5, whatever its text;
     * other entries are parsed as integers, and text that is not a number also gives 0.
     */
    private int getVolumeSize() {
        String volumeSizeStr = mVolumeSizeArray[mVolumeSizePosition];
        if (mVolumeSizePosition == 0) {
            //不分卷
            return 0;
        } else if (mVolumeSizePosition == mVolumeSizeArray.length - 1) {
            //最后一项固定为5
            return 5;
        } else {
            try {
                return Integer.parseInt(volumeSizeStr);
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    /**
     * Maps the shown unit to the single lowercase letter passed to the archiver; any other text
     * defaults to m.
     */
    private String getVolumeUnit() {
        String unit = mVolumeUnitArray[mVolumeUnitPosition];
        if ("B".equals(unit)) {
            return "b";
        } else if ("KB".equals(unit)) {
            return "k";
        } else if ("MB".equals(unit)) {
            return "m";
        } else if ("GB".equals(unit)) {
            return "g";
        }
        return "m";
    }

    /**
     * Chooses what to record: the single archive file, or, when splitting was asked and no plain
     * file exists, the volumes found beside it.
     */
    private void saveCompressHistory(String trg, int volumeSize) {
        long currentTimeMillis = System.currentTimeMillis();
        File trgFile = new File(trg);
        // One record for trg is saved or updated, matched on path and type, so repeated runs on
        // the same path do not add duplicates.
        if (trgFile.exists() || volumeSize <= 0) {
            //直接保存文件
            HistoryFileBean historyFileBean = new HistoryFileBean();
            historyFileBean.setType("compress");
            historyFileBean.setFilePath(trg);
            historyFileBean.setVisitTime(currentTimeMillis);
            historyFileBean.saveOrUpdate("filePath=? and type=?", trg, "compress");
        } else {
            //分卷保存混合文件
            File parentFile = trgFile.getParentFile();
            if (!parentFile.exists()) {
                return;
            }
            File[] volumeFiles = parentFile.listFiles(new VolumeFileNameFilter(trgFile.getName()));
            if (volumeFiles == null || volumeFiles.length == 0) {
                return;
            }
            // A lone volume is turned back into an ordinary archive: for target a.zip, a volume
            // named a.zip.001 gives the suffix 001, parsed as 1, so it is renamed to a.zip and
            // recorded under that path. Any other suffix, or one that is not a number, leaves it
            // unrecorded.
            if (volumeFiles.length == 1) {
                //只有一个分卷文件需要自己处理，将分卷名改成普通压缩文件名
                String fileName = volumeFiles[0].getName();
                int startIndex = trgFile.getName().length() + 1;
                String indexStr = fileName.substring(startIndex);
                int index = -1;
                try {
                    index = Integer.parseInt(indexStr);
                } catch (NumberFormatException e) {

                }
                if (index != 1) {
                    return;
                }
                volumeFiles[0].renameTo(trgFile);
                HistoryFileBean historyFileBean = new HistoryFileBean();
                historyFileBean.setType("compress");
                historyFileBean.setFilePath(trg);
                historyFileBean.setVisitTime(currentTimeMillis);
                historyFileBean.saveOrUpdate("filePath=? and type=?", trg, "compress");
            } else {
                //保存分卷压缩文件
                for (int i = 0; i < volumeFiles.length; i++) {
                    HistoryFileBean historyFileBean = new HistoryFileBean();
                    historyFileBean.setType("compress");
                    historyFileBean.setFilePath(volumeFiles[i].getPath());
                    historyFileBean.setVisitTime(currentTimeMillis);
                    historyFileBean.saveOrUpdate("filePath=? and type=?", volumeFiles[i].getPath(), "compress");
                }
            }
        }
    }

    /**
     * The popup and its adapter are created on the first tap; later taps reuse it and show it only
     * while the screen is not finishing and the popup is not already visible.
     */
    private void showVolumeSizePopupWindow() {
        if (mVolumeSizePopupWindow == null) {
            SelectVolumeAdapter adapter = new SelectVolumeAdapter(this, mVolumeSizeArray);
            mVolumeSizePopupWindow = initPopupWindow(adapter, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mVolumeSizePopupWindow.dismiss();
                    mVolumeSizePosition = position;
                    mTvVolumeSize.setText(mVolumeSizeArray[position]);
                }
            });
        }
        if (!isFinishing() && !mVolumeSizePopupWindow.isShowing()) {
            mVolumeSizePopupWindow.showAsDropDown(mTvVolumeSize);
        }
    }

    private void showVolumeUnitPopupWindow() {
        if (mVolumeUnitPopupWindow == null) {
            SelectVolumeAdapter adapter = new SelectVolumeAdapter(this, mVolumeUnitArray);
            mVolumeUnitPopupWindow = initPopupWindow(adapter, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mVolumeUnitPopupWindow.dismiss();
                    mVolumeUnitPosition = position;
                    mTvVolumeUnit.setText(mVolumeUnitArray[position]);
                }
            });
        }
        if (!isFinishing() && !mVolumeUnitPopupWindow.isShowing()) {
            mVolumeUnitPopupWindow.showAsDropDown(mTvVolumeUnit);
        }
    }

    /**
     * The list's height is count times 24 dp, so five entries give 120 dp, and the width is the
     * screen width minus 25 dp. Passing true makes the popup focusable, so it takes touches and
     * the back key until it is dismissed.
     */
    private PopupWindow initPopupWindow(SelectVolumeAdapter adapter, AdapterView.OnItemClickListener listener) {
        int count = adapter.getCount();
        int maxItemHeight = (int) ScreenUtils.dip2px(24);
        ListView listView = (ListView) getLayoutInflater().inflate(R.layout.popup_list, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
        int width = getResources().getDisplayMetrics().widthPixels - (int) ScreenUtils.dip2px(25);
        PopupWindow popupWindow = new PopupWindow(listView, width, count * maxItemHeight, true);
        //设置点击弹框外部，弹框消失
        popupWindow.setOutsideTouchable(true);
        //设置PopupWindow的背景
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return popupWindow;
    }

    /**
     * isClear means the waiting screen emptied the list: sources are cleared, isCancel is set and
     * this screen closes. Otherwise the event's deleteList replaces excludeList, which the next
     * doCompress uses and the next scan passes on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processDeleteWaitCompressFile(CompressMessageEvent.DeleteWaitCompressFileMessageEvent
                                                      deleteWaitCompressFileMessageEvent) {
        if (deleteWaitCompressFileMessageEvent.isClear) {
            srcFiles.clear();
            isCancel = true;
            finish();
        } else {
            excludeList = deleteWaitCompressFileMessageEvent.deleteList;
        }
    }

}
