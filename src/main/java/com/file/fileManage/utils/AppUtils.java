/*
 * Static helpers that read the app's version, find or launch installed apps, and route a
 * user-picked file to a viewer, an archive preview or extraction screen, or a compression screen
 * through small choice dialogs. Archive handling runs openZip, then preview, which asks for a
 * password when ArchiverManager reports one, then doUnCompress, which extracts into a "_temp"
 * folder beside the archive and opens PreviewFileActivity. The pay gate in openZip reads the
 * UnVipBean preview count that savePreviewCount raises after a successful extraction, under the
 * same three conditions. The static isInputPsd flag and spotsDialog are shared by all doUnCompress
 * calls. The doc viewer paths depend on BaseApplication.isX5LoadSuccess, which the kernel-load
 * listeners set to true.
 */
package com.file.fileManage.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.baidu.video.MediaManager;
import com.file.fileManage.File.Command;
import com.file.fileManage.archiver.ArchiverManager;
import com.file.fileManage.archiver.IArchiverListener;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.base.BaseApplication;
import com.file.fileManage.callback.DialogChooseListener;
import com.file.fileManage.dao.AppInfoBean;
import com.file.fileManage.dao.UnVipBean;
import com.file.fileManage.event.RefreshFileViewEvent;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.fileHelper.IntentBuilder;
import com.file.fileManage.net.net.CacheUtils;
import com.file.fileManage.net.net.constants.FeatureEnum;
import com.file.fileManage.pay.PayManager;
import com.file.fileManage.ui.CompressSettingActivity;
import com.file.fileManage.ui.FileDisplayActivity;
import com.file.fileManage.ui.ImageCompressSizeActivity;
import com.file.fileManage.ui.PdfActivity;
import com.file.fileManage.ui.PhotoVIewActivity;
import com.file.fileManage.ui.PreviewFileActivity;
import com.file.fileManage.ui.UnCompressSettingActivity;
import com.file.fileManage.ui.UserAgreementActivity;
import com.file.fileManage.ui.VideoCompressActivity;
import com.file.fileManage.weight.ChooseDialog;
import com.file.fileManage.weight.ExternalFileDialog;
import com.file.fileManage.weight.FileChooseDialog;
import com.file.fileManage.weight.InputPwdDialog;
import com.hzy.libp7zip.P7ZipApi;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.lingala.zip4j.exception.ZipException;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * Every member is static; the only state kept here is isInputPsd and spotsDialog, both shared by
 * every doUnCompress call.
 */
public class AppUtils {
    /**
     * Looks up the calling app's own package with no extra flags and returns its versionName; a
     * failed lookup reaches the caller as the declared exception rather than being handled here.
     */
    public static String getVersionName(Context context) throws Exception {
        //获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        return packInfo.versionName;
    }

    /**
     * 启动应用
     *
     * @param context
     * @param packageName
     */
    public static void launchApp(Context context, String packageName) {
        try {
            // getLaunchIntentForPackage returns null when the package has no launcher entry or is
            // not installed; any exception from the lookup or from startActivity is printed and
            // swallowed, so the caller gets no signal that nothing opened.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Collects launcher activities whose label contains appName as a case-sensitive substring, for
     * the first user profile only. Results are per activity, not per package, so an app with two
     * launcher entries yields two beans; an empty appName matches every label and a null one
     * throws from contains.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public static ArrayList<AppInfoBean> getPackageNameByAppName(Context mContext, String appName) {
        ArrayList<AppInfoBean> apps = new ArrayList<>();
        ActivityManager mActivityManager =
                (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // The launcher's large-icon density is passed to getBadgedIcon so each icon comes at the
        // size the home screen uses.
        int density = mActivityManager.getLauncherLargeIconDensity();

        UserManager mUserManager =
                (UserManager) mContext.getSystemService(Context.USER_SERVICE);
        LauncherApps mLauncherApps =
                (LauncherApps) mContext.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        // A null package name asks LauncherApps for every package's launcher activities; the
        // profile is the first entry of getUserProfiles, so apps in other profiles are not
        // searched.
        List<LauncherActivityInfo> activities =
                mLauncherApps.getActivityList(null, mUserManager.getUserProfiles().get(0));

        for (int i = 0; i < activities.size(); i++) {
            LauncherActivityInfo mLauncherActivityInfo = activities.get(i);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(mLauncherActivityInfo.getComponentName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            if (mLauncherActivityInfo.getLabel().toString().contains(appName)) {
                AppInfoBean appInfoBean = new AppInfoBean();
                appInfoBean.setAppName(mLauncherActivityInfo.getLabel().toString());
                appInfoBean.setAppIcon(mLauncherActivityInfo.getBadgedIcon(density));

                appInfoBean.setPackageName(mLauncherActivityInfo.getApplicationInfo().packageName); // 清单文件中package的内容
                appInfoBean.setComponentName(mLauncherActivityInfo.getComponentName());
                apps.add(appInfoBean);
            }
        }
        return apps;

    }


    /**
     * Shows a three-way choice for a file; an empty or null path returns before any dialog.
     * Preview picks a viewer by the type string compared case-insensitively, the uncompress choice
     * does nothing here, and the other choice hands the path to IntentBuilder.viewFile.
     */
    public static void openFileByType(BaseActivity activity, String filePath, String type) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        FileChooseDialog dialog = new FileChooseDialog();
        dialog.show(activity, activity.getSupportFragmentManager(), new DialogChooseListener() {
            @Override
            public void onPreviewClick() {
                // The dismiss is skipped once the activity is finishing, but the routing below
                // still runs.
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                }
                if ("pdf".equalsIgnoreCase(type)) {
                    PdfActivity.showPDF(activity, filePath);
                } else if ("video".equalsIgnoreCase(type)) {
                    MediaManager.play(filePath, activity);
                } else if ("html".equalsIgnoreCase(type)) {
                    UserAgreementActivity.gotoAgressmentByType("4", filePath, activity);
                } else {
                    // Doc files need the X5 kernel, tracked app-wide by
                    // BaseApplication.isX5LoadSuccess. With it loaded, only "doc" opens a viewer;
                    // any other type that reached this branch does nothing further.
                    if (BaseApplication.isX5LoadSuccess) {
                        if ("doc".equalsIgnoreCase(type)) {
                            FileDisplayActivity.show(activity, filePath);
                        }
                    } else {
                        // Without the kernel, a download is started and a cancelable loading
                        // dialog is shown; the listener below opens the document when loading
                        // ends.
                        BaseApplication.tbsDownloader();
                        final AlertDialog loadingDialog = new SpotsDialog.Builder()
                                .setContext(activity)
                                .setMessage("x5内核加载中...")
                                .setCancelable(true)
                                .build();
                        if (!activity.isFinishing()) {
                            loadingDialog.show();
                        }

                        QbSdk.setTbsListener(new TbsListener() {
                            @Override
                            public void onDownloadFinish(int i) {
                                // A download finish counts only when the code is 110; any other
                                // code leaves the loading dialog up and the flag unchanged.
                                if (i == 110) {
                                    if (loadingDialog != null) {
                                        if (loadingDialog.isShowing()) {
                                            // All three checks must pass, so if the user cancelled
                                            // the loading dialog or the activity is finishing, the
                                            // document is not opened and isX5LoadSuccess stays
                                            // false on this path.
                                            if (!activity.isFinishing()) {
                                                loadingDialog.dismiss();
                                                if ("doc".equalsIgnoreCase(type)) {
                                                    FileDisplayActivity.show(activity, filePath);
                                                }
                                                BaseApplication.isX5LoadSuccess = true;
                                            }

                                        }
                                    }
                                }
                            }

                            @Override
                            public void onInstallFinish(int i) {
                                // Install finish is acted on whatever its code, with the same
                                // dialog and activity checks as the download path.
                                if (loadingDialog != null) {
                                    if (loadingDialog.isShowing()) {
                                        if (!activity.isFinishing()) {
                                            loadingDialog.dismiss();
                                            if ("doc".equalsIgnoreCase(type)) {
                                                FileDisplayActivity.show(activity, filePath);
                                            }
                                            BaseApplication.isX5LoadSuccess = true;
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onDownloadProgress(int i) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onUncompressClick() {


            }

            @Override
            public void onOtherClick() {
                if (!activity.isFinishing()) {
                    dialog.dismiss();
                }
                // Lets the system pick an app for the file.
                IntentBuilder.viewFile(activity, filePath);
            }
        });
    }

    /**
     * Shows the archive choice dialog for filePath. The output folder is the archive's parent plus
     * the name Command.getFileName returns, and for split volumes the preview button is hidden.
     * Preview extracts into that folder plus "_temp" after the pay gate, and uncompress sends the
     * source path and the folder to UnCompressSettingActivity.
     */
    public static void openZip(final BaseActivity context, final String filePath) {
        final File file = new File(filePath);
        // filePath must have a parent directory, since getParentFile is dereferenced directly.
        final String outPath = file.getParentFile().getAbsolutePath() + "/" + Command.getFileName(file.getAbsolutePath());
        final ChooseDialog chooseDialog = new ChooseDialog();

        // A name CompressUtils does not accept as a plain archive is treated as one volume of a
        // split set.
        final boolean isVolume = !CompressUtils.isCompressFileName(filePath);
        String unrarPath = outPath;
        if (isVolume) {//分卷文件 - 仅支持解压 - 默认前缀名
            chooseDialog.hidePreview();
            // For volumes one more extension is stripped from the output name; the guard leaves a
            // name without a dot unchanged (a dot in a folder name does not count).
            int lastIndex = unrarPath.lastIndexOf(".");
            if (lastIndex > unrarPath.lastIndexOf("/")) {
                unrarPath = unrarPath.substring(0, lastIndex);
            }
        }
        final String finalUnrarPath = unrarPath;

        chooseDialog.show(context, context.getSupportFragmentManager(), new DialogChooseListener() {
            @Override
            public void onPreviewClick() {
                if (!context.isFinishing()) {
                    chooseDialog.dismiss();
                }
                try {
                    // The preview limit applies only when payment is required, the ZIP feature is
                    // not unlocked and free preview is off; otherwise preview runs without any
                    // count check.
                    if (CacheUtils.isNeedPay()
                            && !CacheUtils.canUse(FeatureEnum.ZIP)
                            && !CacheUtils.isFreePreview()) {
                        // No stored record means no previews used yet, so preview proceeds.
                        // Previews are counted by savePreviewCount only after extraction succeeds,
                        // so a failed preview does not use one up.
                        List<UnVipBean> unVipBeans = LitePal.where("userID like ? ", CacheUtils.getUserID(FeatureEnum.ZIP)).find(UnVipBean.class);
                        if (unVipBeans != null && unVipBeans.size() > 0) {
                            UnVipBean unVipBean = unVipBeans.get(0);
                            // If the limit were 3, stored counts 0, 1 and 2 would allow a preview
                            // and a count of 3 would send the user to purchase instead.
                            if (unVipBean.getPreviewCount() >= UnVipBean.PREVIEW_LIMIT_COUNT) {//超过预览次数去购买
                                PayManager.previewGoToBuyVIP(context);
                                return;
                            }
                        }
                        preview(context,file.getAbsolutePath(), finalUnrarPath + "_temp");
                    } else {

                        preview(context,file.getAbsolutePath(), finalUnrarPath + "_temp");
                    }
                } catch (ZipException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "预览失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onUncompressClick() {
                if (!context.isFinishing()) {
                    chooseDialog.dismiss();
                }

                String temSrcPath = filePath;
                if (isVolume) {

                    // A damaged split set is rejected before any path rewriting.
                    if (!CompressUtils.checkCompressVolumeFile(filePath)) {
                        Toast.makeText(context, "文件损坏，无法解压", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Traces: "a.7z.003" has extension "003", matches none of the first three
                    // cases and becomes "a.7z.001"; "a.z02" passes the length-3 "z" plus digits
                    // test and is used as it is; "a.part1.rar" ends with "rar" and stays
                    // unchanged.
                    String fileExName = "";
                    int lastIndex = filePath.lastIndexOf(".");
                    if (lastIndex != -1) {
                        fileExName = filePath.substring(lastIndex + 1);
                    }
                    //合并分卷--后缀.001 后缀z01 z\\d{2}
                    if (filePath.endsWith(".001")) {
                        // 已是第一分卷，直接使用
                    } else if (fileExName.length() == 3 && Pattern.matches("z\\d+", fileExName)) {
                        // zip 分卷，直接使用
                    } else if (filePath.endsWith("rar")) {//需要判断是否分卷文件part

                        // Splitting "a.part3.rar" on dots gives a, part3, rar, so the part marker
                        // is the second-to-last piece; a name with fewer than three pieces, such
                        // as "a.rar", keeps filePath.
                        String name = file.getName();
                        String[] dots = name.split("\\.");
                        if (dots.length > 2) {
                            String partStr = dots[dots.length - 2];
                            if (Pattern.matches("part\\d+", partStr)) {

                                if (!"part1".equals(partStr)) {//不是part1-修改为part1
                                    StringBuilder stringBuilder = new StringBuilder(filePath);
                                    int index = filePath.lastIndexOf(partStr);
                                    // partStr always matches "part" plus digits here, so the
                                    // replaced span starts at its last occurrence and covers the
                                    // whole "partN"; the first volume has as many digits:
                                    // "a.part3.rar" becomes "a.part1.rar" and "a.part12.rar"
                                    // becomes "a.part01.rar", so extraction always starts from the
                                    // first volume.
                                    stringBuilder.replace(index, index + partStr.length(), String.format("part%0" + (partStr.length() - 4) + "d", 1));
                                    temSrcPath = stringBuilder.toString();
                                }
                            }
                        }
                    } else {
                        //其他分卷，改为第一分卷.001
                        temSrcPath = filePath.substring(0, filePath.lastIndexOf(".")) + ".001";
                    }
                } else {
                    // A single archive is passed by its absolute path.
                    temSrcPath = file.getAbsolutePath();
                }
                // The settings screen gets the source to open, which is the first volume for split
                // sets, and the output folder under the extras "srcfile" and "unrarPath".
                Intent intent = new Intent(context, UnCompressSettingActivity.class);
                intent.putExtra("srcfile", temSrcPath);
                intent.putExtra("unrarPath", finalUnrarPath);
                context.startActivity(intent);
            }

            @Override
            public void onOtherClick() {
                if (!context.isFinishing()) {
                    chooseDialog.dismiss();
                }
                IntentBuilder.viewFile(context, file.getAbsolutePath());
            }
        });
    }


    /**
     * 打开压缩包
     * <p>
     * hideOther 隐藏其他方式打开按钮
     */
    public static void openZip(final BaseActivity context, final String filePath, boolean hideOther) {
        // Same dialog and flow as the two-argument overload, except that hideOther can remove the
        // other-app choice and the volume path rewrite below is written differently.
        final File file = new File(filePath);
        final String outPath = file.getParentFile().getAbsolutePath() + "/" + Command.getFileName(file.getAbsolutePath());
        final ChooseDialog chooseDialog = new ChooseDialog();

        final boolean isVolume = !CompressUtils.isCompressFileName(filePath);
        String unrarPath = outPath;
        if (isVolume) {//分卷文件 - 仅支持解压 - 默认前缀名
            chooseDialog.hidePreview();
            // As in the two-argument overload, a name without a dot is left unchanged.
            int lastIndex = unrarPath.lastIndexOf(".");
            if (lastIndex > unrarPath.lastIndexOf("/")) {
                unrarPath = unrarPath.substring(0, lastIndex);
            }
        }
        final String finalUnrarPath = unrarPath;

        if (hideOther) {
            chooseDialog.hideOther();
        }

        chooseDialog.show(context, context.getSupportFragmentManager(), new DialogChooseListener() {
            @Override
            public void onPreviewClick() {
                if (!context.isFinishing()) {
                    chooseDialog.dismiss();
                }
                try {
                    // Same pay gate and preview-count check as the two-argument overload.
                    if (CacheUtils.isNeedPay()
                            && !CacheUtils.canUse(FeatureEnum.ZIP)
                            && !CacheUtils.isFreePreview()) {
                        List<UnVipBean> unVipBeans = LitePal.where("userID like ? ", CacheUtils.getUserID(FeatureEnum.ZIP)).find(UnVipBean.class);
                        if (unVipBeans != null && unVipBeans.size() > 0) {
                            UnVipBean unVipBean = unVipBeans.get(0);
                            if (unVipBean.getPreviewCount() >= UnVipBean.PREVIEW_LIMIT_COUNT) {//超过预览次数去购买
                                PayManager.previewGoToBuyVIP(context);
                                return;
                            }
                        }
                        preview(context,file.getAbsolutePath(), finalUnrarPath + "_temp");
                    } else {

                        preview(context,file.getAbsolutePath(), finalUnrarPath + "_temp");
                    }
                } catch (ZipException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "预览失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onUncompressClick() {
                if (!context.isFinishing()) {
                    chooseDialog.dismiss();
                }

                String temSrcPath = filePath;
                if (isVolume) {

                    if (!CompressUtils.checkCompressVolumeFile(filePath)) {
                        Toast.makeText(context, "文件损坏，无法解压", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // As in the two-argument overload: zip "zNN" parts are used as they are, rar
                    // "partN" parts start from the first volume, other parts from ".001".
                    String fileExName = filePath.substring(filePath.lastIndexOf(".") + 1);
                    String[] dots = file.getName().split("\\.");
                    // partStr is empty when the name has fewer than three dot-separated pieces, so
                    // "a.rar" skips the rar branch and becomes "a.001" here, while the
                    // two-argument overload keeps "a.rar".
                    String partStr = dots.length > 2 ? dots[dots.length - 2] : "";
                    if (filePath.endsWith(".001")) {
                        // 已是第一分卷，直接使用
                    } else if (fileExName.length() == 3 && Pattern.matches("z\\d+", fileExName)) {
                        // zip 分卷，直接使用
                    } else if (filePath.endsWith("rar") && Pattern.matches("part\\d+", partStr)) {
                        // Unlike the two-argument overload this also runs for "part1", where the
                        // replacement writes the same text and the path is unchanged;
                        // "a.part12.rar" still becomes "a.part01.rar".
                        int index = filePath.lastIndexOf(partStr);
                        temSrcPath = new StringBuilder(filePath).replace(index, index + partStr.length(), String.format("part%0" + (partStr.length() - 4) + "d", 1)).toString();
                    } else {
                        //其他分卷，改为第一分卷.001
                        temSrcPath = filePath.substring(0, filePath.lastIndexOf(".")) + ".001";
                    }
                } else {
                    temSrcPath = file.getAbsolutePath();
                }
                Intent intent = new Intent(context, UnCompressSettingActivity.class);
                intent.putExtra("srcfile", temSrcPath);
                intent.putExtra("unrarPath", finalUnrarPath);
                context.startActivity(intent);
            }

            @Override
            public void onOtherClick() {
                if (!context.isFinishing()) {
                    chooseDialog.dismiss();
                }
                IntentBuilder.viewFile(context, file.getAbsolutePath());
            }
        });
    }

    /**
     * Shared across doUnCompress calls: set to true after the user re-enters a password from the
     * failure dialog, so the next failure ends the attempt instead of asking again; a success and
     * that final failure both reset it to false.
     */
    public static boolean isInputPsd;

    /**
     * 测试压缩文件是否完整
     *
     * @param path 压缩文件路径
     */
    public static boolean testZIPFileIsOK(String path) {
        // The exit status of the P7ZipApi test command built by Command.testFileCmd decides the
        // result: 0 means the archive passed, and any other status gives false.
        String cmd = Command.testFileCmd(path);
        int status = P7ZipApi.executeCommand(cmd);
        return status == 0;
    }

    /**
     * Asks for a password first when ArchiverManager reports the archive as protected, with the
     * brute-force option hidden; otherwise extracts right away with an empty password. Cancelling
     * the password dialog does nothing.
     */
    private static void preview(BaseActivity context,String srcfile, String outPath) throws ZipException {
        if (ArchiverManager.checkIsPassword(srcfile)) {

            InputPwdDialog mInputPwdDialog = new InputPwdDialog();
            mInputPwdDialog.hideBruteForce();
            mInputPwdDialog.show(context, context.getSupportFragmentManager(), new InputPwdDialog.InputPwdDialogClickListener() {
                @Override
                public void onConfirmClicked(String password) {
                    doUnCompress(context, srcfile, outPath, password);
                }

                @Override
                public void onBruteForceClick() {

                }

                @Override
                public void onCancelClicked() {
                }
            });
        } else {
            doUnCompress(context, srcfile, outPath, "");

        }
    }


    /**
     * Loading dialog of the latest doUnCompress call, kept in a static so onEndArchiver can
     * dismiss it; a call started while another runs replaces the reference.
     */
    private static AlertDialog spotsDialog;

    /**
     * Extracts srcfile into outPath, first passed through Command.deleteSpace, and reports through
     * the listener. On success it records a preview, calls FileUtil.encodeName on the output and
     * opens PreviewFileActivity with the output and source paths. On failure it asks for a
     * password and retries; a failure after that retry shows a toast, deletes the output folder
     * and posts RefreshFileViewEvent.
     */
    public static void doUnCompress(BaseActivity context, final String srcfile, String outPath, String password) {
        // The processed path is reused for the preview screen, the retry and the cleanup, so all
        // of them point at the same folder.
        final String finalOutPath = Command.deleteSpace(outPath);
        ArchiverManager.getInstance().doUnArchiver(srcfile, finalOutPath, password, new IArchiverListener() {
            @Override
            public void onStartArchiver() {
                // Not cancelable, so the user cannot close it while extraction runs; it is shown
                // only if the activity is still alive.
                spotsDialog = new SpotsDialog.Builder()
                        .setContext(context)
                        .setMessage("文件预览中...")
                        .setCancelable(false)
                        .build();
                if (!context.isFinishing()) {
                    spotsDialog.show();
                }

            }

            @Override
            public void onProgressArchiver(int complete, int total) {

            }

            @Override
            public void onEndArchiver(boolean result) {
                // The dismiss is skipped for a finishing activity, but the result handling below
                // still runs.
                if (!context.isFinishing()) {
                    if (spotsDialog != null) {
                        spotsDialog.dismiss();
                    }
                }
                if (result) {
                    // The count is raised before the preview opens, and only under the pay
                    // conditions checked inside savePreviewCount.
                    savePreviewCount();
                    FileUtil.encodeName(srcfile, finalOutPath);
                    Intent intent = new Intent(context, PreviewFileActivity.class);
                    intent.putExtra("path", finalOutPath);
                    intent.putExtra("srcFilePath", srcfile);
                    context.startActivity(intent);
                    isInputPsd = false;
                } else {
                    // A first failure offers a password dialog if the activity is alive; if the
                    // activity is finishing, nothing is shown and isInputPsd stays false.
                    if (!isInputPsd) {
                        InputPwdDialog mInputPwdDialog = new InputPwdDialog();
                        mInputPwdDialog.hideBruteForce();
                        if (!context.isFinishing()) {
                            mInputPwdDialog.show(context, context.getSupportFragmentManager(), new InputPwdDialog.InputPwdDialogClickListener() {
                                @Override
                                public void onConfirmClicked(String password) {
                                    // The retry goes through doUnCompress again with the same
                                    // paths; the flag is set after the call, marking the next
                                    // failure as the last one allowed.
                                    doUnCompress(context, srcfile, finalOutPath, password);
                                    isInputPsd = true;
                                }

                                @Override
                                public void onBruteForceClick() {

                                }

                                @Override
                                public void onCancelClicked() {
                                    // Cancelling removes the output folder and posts
                                    // RefreshFileViewEvent to the bus's subscribers.
                                    FileUtils.delDir(finalOutPath, true);
                                    EventBus.getDefault().post(new RefreshFileViewEvent());
                                }
                            });
                        }
                    } else {
                        // Reached when a password entered from the failure dialog still fails;
                        // clearing the flag lets the next archive start with a fresh password
                        // prompt.
                        Toast.makeText(context, "预览失败", Toast.LENGTH_SHORT).show();
                        FileUtils.delDir(finalOutPath, true);
                        EventBus.getDefault().post(new RefreshFileViewEvent());
                        isInputPsd = false;
                    }
                }
            }
        });
    }

    /**
     * Shows a menu for an external file; an empty or null path returns at once. The first item
     * opens a viewer by type, the second goes to CompressSettingActivity to pack the file into a
     * ".rar" beside it, and a third item for video or image opens the matching size-compression
     * screen.
     */
    public static void openExternalFileByType(final BaseActivity activity, String filePath, String type) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        boolean needShowThird = true;
        String thirdItemText = "大小压缩";
        String secondItemText = "文件压缩";
        // Only video and image get the third item and the "打包压缩" label for the second; every other
        // type gets "文件压缩" and no third item.
        if (!"video".equalsIgnoreCase(type) && !"image".equalsIgnoreCase(type)) {
            needShowThird = false;
            secondItemText = "文件压缩";
        } else {
            thirdItemText = "大小压缩";
            secondItemText = "打包压缩";
        }

        final ExternalFileDialog mExternalFileDialog = new ExternalFileDialog(activity);
        mExternalFileDialog.setOnFirstClickListener("打开文件", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mExternalFileDialog.dismiss();
                // Same viewer routing as openFileByType, plus "image" going to PhotoVIewActivity;
                // types not listed reach the kernel branch, where only "doc" opens anything.
                if ("pdf".equalsIgnoreCase(type)) {
                    PdfActivity.showPDF(activity, filePath);
                } else if ("video".equalsIgnoreCase(type)) {
                    MediaManager.play(filePath, activity);
                } else if ("html".equalsIgnoreCase(type)) {
                    UserAgreementActivity.gotoAgressmentByType("4", filePath, activity);
                } else if ("image".equalsIgnoreCase(type)) {
                    PhotoVIewActivity.show(activity, filePath);
                } else {
                    // doc
                    if (BaseApplication.isX5LoadSuccess) {
                        if ("doc".equalsIgnoreCase(type)) {
                            FileDisplayActivity.show(activity, filePath);
                        }
                    } else {
                        BaseApplication.tbsDownloader();
                        final AlertDialog loadingDialog = new SpotsDialog.Builder()
                                .setContext(activity)
                                .setMessage("x5内核加载中...")
                                .setCancelable(true)
                                .build();
                        if (!activity.isFinishing()) {
                            loadingDialog.show();
                        }

                        // Same kernel-load listener as in openFileByType, with each callback also
                        // logging its code.
                        QbSdk.setTbsListener(new TbsListener() {
                            @Override
                            public void onDownloadFinish(int i) {
                                Log.e("111111", "onDownloadFinish = " + i);
                                if (i == 110) {
                                    if (loadingDialog != null) {
                                        if (loadingDialog.isShowing()) {
                                            if (!activity.isFinishing()) {
                                                loadingDialog.dismiss();
                                                if ("doc".equalsIgnoreCase(type)) {
                                                    FileDisplayActivity.show(activity, filePath);
                                                }
                                                BaseApplication.isX5LoadSuccess = true;
                                            }

                                        }
                                    }
                                }
                            }

                            @Override
                            public void onInstallFinish(int i) {
                                if (loadingDialog != null) {
                                    if (loadingDialog.isShowing()) {
                                        if (!activity.isFinishing()) {
                                            loadingDialog.dismiss();
                                            if ("doc".equalsIgnoreCase(type)) {
                                                FileDisplayActivity.show(activity, filePath);
                                            }
                                            BaseApplication.isX5LoadSuccess = true;
                                        }
                                    }
                                }
                                Log.e("111111", "onInstallFinish = " + i);
                            }

                            @Override
                            public void onDownloadProgress(int i) {
                                Log.e("111111", "onDownloadProgress" + i);
                            }
                        });
                    }


                }
            }
        });
        mExternalFileDialog.setOnSecondClickListener(secondItemText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mExternalFileDialog.dismiss();
                File file = new File(filePath);
                // The archive name comes from getName, so "/sdcard/a.b.pdf" gives "/sdcard/a.rar";
                // the extras are "destpath" and a one-element "scrPaths" array.
                String destpath = file.getParent() + "/" + getName(filePath) + ".rar";
                Intent intent = new Intent(activity, CompressSettingActivity.class);
                intent.putExtra("destpath", destpath);
                intent.putExtra("scrPaths", new String[]{filePath});
                activity.startActivity(intent);
            }
        });
        if (needShowThird) {
            // Routes video to VideoCompressActivity and image to ImageCompressSizeActivity, the
            // only two types for which this item is set.
            mExternalFileDialog.setOnThirdClickListener(thirdItemText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mExternalFileDialog.dismiss();
                    if ("video".equalsIgnoreCase(type)) {
                        VideoCompressActivity.startMe(activity, filePath);
                    } else if ("image".equalsIgnoreCase(type)) {
                        ImageCompressSizeActivity.startMe(activity, filePath);
                    }
                }
            });
        } else {
            mExternalFileDialog.hideThirdItem();
        }

        // The dialog is shown only while the activity is not finishing.
        if (activity != null && !activity.isFinishing()) {
            mExternalFileDialog.show();
        }
    }

    /**
     * Gives the base name for the compress target. A path that is an existing directory keeps its
     * full name; otherwise the text before the first dot is used, so "a.tar.gz" gives "a" and
     * ".hidden" gives an empty string, and a name without a dot is returned whole.
     */
    private static String getName(String s) {
        File file = new File(s);
        if (file.isDirectory()) {
            return file.getName();
        } else {
            if (file.getName().contains(".")) {
                return file.getName().split("\\.")[0];
            } else {
                return file.getName();
            }
        }
    }


    /**
     * 预览成功保存本地次数
     */
    private static void savePreviewCount() {


        // Runs after each successful extraction and counts it only under the same three conditions
        // the openZip preview gate checks. The first success for a user ID stores a record with
        // count 1; later ones raise the first matching record by one, which is the record the gate
        // reads.
        if (CacheUtils.isNeedPay()
                && !CacheUtils.canUse(FeatureEnum.ZIP)
                && !CacheUtils.isFreePreview()) {
            List<UnVipBean> unVipBeans = LitePal.where("userID like ? ", CacheUtils.getUserID(FeatureEnum.ZIP)).find(UnVipBean.class);

            if (unVipBeans == null || unVipBeans.size() == 0) {
                UnVipBean unVipBean = new UnVipBean();
                unVipBean.setUserID(CacheUtils.getUserID(FeatureEnum.ZIP));
                unVipBean.setPreviewCount(1);
                unVipBean.save();
            } else {
                UnVipBean unVipBean = unVipBeans.get(0);
                int count = unVipBean.getPreviewCount();
                count++;
                unVipBean.setPreviewCount(count);
                unVipBean.save();
            }
        }
    }

}
