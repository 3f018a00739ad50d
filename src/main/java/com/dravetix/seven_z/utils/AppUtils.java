/*
 * Routes a tapped file to the right viewer, archive action or compression screen, and also holds
 * small device helpers for the version name, launching apps and finding launcher entries by label.
 * Archives go through openZip, which shows a choice dialog. Its preview path runs through a pay
 * check, then preview and doUnCompress, which extract into a sibling "_temp" folder and open
 * PreviewFileActivity. Its uncompress path works out the first volume of a split archive and hands
 * it to UnComSetActivity. Documents go through openFileByType or openExternalFileByType, which
 * fall back to initQbSDK while the x5 kernel is not loaded. The static spotsDialog and isInputPsd
 * fields carry state between one extraction's callbacks and across a password retry.
 */
package com.dravetix.seven_z.utils;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.hzy.libp7zip.P7ZipApi;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.dravetix.seven_z.File.Command;
import com.dravetix.seven_z.archiver.ArchiverManager;
import com.dravetix.seven_z.archiver.IArchiverListener;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.base.BaseApplication;
import com.dravetix.seven_z.callback.DialogChooseListener;
import com.dravetix.seven_z.dao.AppInfoBean;
import com.dravetix.seven_z.dao.UnVipBean;
import com.dravetix.seven_z.event.RefreshFileViewEvent;
import com.dravetix.seven_z.fileHelper.FileUtil;
import com.dravetix.seven_z.fileHelper.IntentBuilder;
import com.dravetix.seven_z.net.net.CacheUtils;
import com.dravetix.seven_z.net.net.constants.FeatureEnum;
import com.dravetix.seven_z.pay.PayManager;
import com.dravetix.seven_z.ui.ComSetActivity;
import com.dravetix.seven_z.ui.FileShowActivity;
import com.dravetix.seven_z.ui.ImageComSizeActivity;
import com.dravetix.seven_z.ui.PdfActivity;
import com.dravetix.seven_z.ui.PhotoVIewActivity;
import com.dravetix.seven_z.ui.PreviewFileActivity;
import com.dravetix.seven_z.ui.UnComSetActivity;
import com.dravetix.seven_z.ui.UserAgreementActivity;
import com.dravetix.seven_z.ui.VideoComActivity;
import com.dravetix.seven_z.ui.VideoPreviewActivity;
import com.dravetix.seven_z.weight.ChooseDialog;
import com.dravetix.seven_z.weight.ExternalFileDialog;
import com.dravetix.seven_z.weight.FileChooseDialog;
import com.dravetix.seven_z.weight.InputPwdDialog;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.lingala.zip4j.exception.ZipException;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class AppUtils {

  /**
   * Progress dialog for the current preview extraction. It is created in onStartArchiver and
   * dismissed in onEndArchiver, and being one static field it tracks only the most recently
   * started preview.
   */
  private static AlertDialog spotsDialog;

  /**
   * Reads versionName of this app's own package; a lookup failure from getPackageInfo is passed on
   * to the caller rather than handled here.
   */
  public static String getVersionName(Context context) throws Exception {
    return context.getPackageManager().
        getPackageInfo(context.getPackageName(), 0).versionName;
  }

  /**
   * Starts the package's launch activity; any failure from the lookup or the start is printed and
   * swallowed, so callers get no signal that nothing opened.
   */
  public static void launchApp(Context context, String packageName) {
    try {
      context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns launcher activities whose label contains appName, looking only at the first user
   * profile; matching is case-sensitive.
   */
  public static ArrayList<AppInfoBean> getPackageNameByAppName(Context mContext, String appName) {
    ArrayList<AppInfoBean> result = new ArrayList<>();
    ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    List<LauncherActivityInfo> mList;
    // The launcher large-icon density is passed to getBadgedIcon below so the icons come back at
    // launcher quality.
    int density = mActivityManager.getLauncherLargeIconDensity();
    UserManager mUserManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
    // Only the first profile returned by UserManager is queried, so apps present only in other
    // user profiles are not found.
    mList = ((LauncherApps) mContext.getSystemService(Context.LAUNCHER_APPS_SERVICE)).getActivityList(null, mUserManager.getUserProfiles().get(0));
    for (int i = 0; i < mList.size(); i++) {
      LauncherActivityInfo mAppInfo = mList.get(i);
      Intent mIntent = new Intent(Intent.ACTION_MAIN);
      mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      mIntent.setComponent(mAppInfo.getComponentName());
      mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
          Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      // Plain substring test: an empty appName matches every entry, and an app with several
      // launcher activities yields one bean per activity.
      if (mAppInfo.getLabel().toString().contains(appName)) {
        AppInfoBean mAppInfoData = new AppInfoBean();
        mAppInfoData.setAppName(mAppInfo.getLabel().toString());
        mAppInfoData.setAppIcon(mAppInfo.getBadgedIcon(density));
        mAppInfoData.setPackageName(mAppInfo.getApplicationInfo().packageName);
        mAppInfoData.setComponentName(mAppInfo.getComponentName());
        result.add(mAppInfoData);
      }
    }
    return result;
  }

  /**
   * Shows the file choice dialog for a non-archive file; a null or empty path returns without
   * showing anything.
   */
  public static void openFileByType(final BaseActivity activity, final String filePath, final String type) {
    if (TextUtils.isEmpty(filePath)) {
      return;
    }
    final FileChooseDialog dialog = new FileChooseDialog();
    dialog.show(activity, activity.getSupportFragmentManager(), new DialogChooseListener() {
      @Override
      public void onPreviewClick() {
        // Dismissal is skipped for a finishing activity, but the viewer launch below still runs
        // either way.
        if (!activity.isFinishing()) {
          dialog.dismiss();
        }
        // Music is sent to the video previewer as well. Any type other than pdf, video, music or
        // html reaches the last branch, which opens only "doc" and only once the x5 kernel has
        // loaded; other types then do nothing.
        if ("pdf".equalsIgnoreCase(type)) {
          PdfActivity.showPDF(activity, filePath);
        } else if ("video".equalsIgnoreCase(type)) {
          VideoPreviewActivity.startIntent(activity, filePath);
        } else if ("music".equalsIgnoreCase(type)) {
          VideoPreviewActivity.startIntent(activity, filePath);
        }else if ("html".equalsIgnoreCase(type)) {
            FileShowActivity.show(activity,filePath);
        } else {
          if (BaseApplication.isX5LoadSuccess) {
            if ("doc".equalsIgnoreCase(type)) {
              FileShowActivity.show(activity, filePath);
            }
          } else {
            // Without the kernel, the file is opened later from the TBS callbacks instead of here.
            initQbSDK(activity, type, filePath);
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
        // Hands the path to IntentBuilder so it opens outside these in-app viewers.
        IntentBuilder.viewFile(activity, filePath);
      }
    });
  }

  /**
   * Starts the kernel download, shows a cancelable spinner, and registers a listener that opens a
   * "doc" file once loading ends and sets BaseApplication.isX5LoadSuccess so later calls open
   * directly.
   */
  private static void initQbSDK(final BaseActivity activity, final String type, final String filePath) {
    BaseApplication.tbsDownloader();
    final AlertDialog dialog = new SpotsDialog.Builder().setContext(activity).setMessage("x5内核加载中...").setCancelable(true).build();
    if (!activity.isFinishing()) {
      dialog.show();
    }
    QbSdk.setTbsListener(new TbsListener() {
      @Override
      public void onDownloadFinish(int i) {
        // Download completion acts only on code 110, and only while the spinner is still showing;
        // a user who cancelled the spinner gets no viewer and the loaded flag is not set.
        if (i == 110 && dialog != null && dialog.isShowing() && !activity.isFinishing()) {
          dialog.dismiss();
          if ("doc".equalsIgnoreCase(type)) {
            FileShowActivity.show(activity, filePath);
          }
          BaseApplication.isX5LoadSuccess = true;
        }
      }

      @Override
      public void onInstallFinish(int i) {
        // Install completion acts on any code, with the same still-showing guard as the download
        // callback.
        if (dialog != null && dialog.isShowing() && !activity.isFinishing()) {
          dialog.dismiss();
          if ("doc".equalsIgnoreCase(type)) {
            FileShowActivity.show(activity, filePath);
          }
          BaseApplication.isX5LoadSuccess = true;
        }
      }

      @Override
      public void onDownloadProgress(int i) {

      }
    });
  }

  /**
   * Offers preview, extract or open-elsewhere for an archive. The output folder is the parent
   * folder plus the name from Command.getFileName; when the path is not a recognised single
   * compressed name it is treated as a split volume, preview is hidden and one more trailing
   * extension is cut from that folder name.
   */
  public static void openZip(final BaseActivity context, final String filePath) {
    final File file = new File(filePath);
    String outPathV = file.getParentFile().getAbsolutePath() + "/" + Command.getFileName(file.getAbsolutePath());
    final ChooseDialog dialog = new ChooseDialog();
    boolean isVolume = !CompressUtils.isCompressFileName(filePath);
    if (isVolume) {
      //分卷的压缩文件
      dialog.hidePreview();
      int i = outPathV.lastIndexOf(".");
      if (i != -1) {
        outPathV = outPathV.substring(0, i);
      }
    }
    final String outPath = outPathV;
    dialog.show(context, context.getSupportFragmentManager(), new DialogChooseListener() {
      @Override
      public void onPreviewClick() {
        if (!context.isFinishing()) {
          dialog.dismiss();
        }

        try {
          // Preview is metered for users who must pay, lack ZIP access and have no free preview.
          // For them the count in the first UnVipBean row is compared to PREVIEW_LIMIT_COUNT: at
          // or above it the purchase screen opens, and below it, or with no row yet, preview goes
          // ahead.
          if (CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP) && !CacheUtils.isFreePreview()) {
            List<UnVipBean> list = LitePal.findAll(UnVipBean.class);
            if (list != null && list.size() > 0 && list.get(0).getPreviewCount() >= UnVipBean.PREVIEW_LIMIT_COUNT) {
              PayManager.previewGoToBuyVIP(context);
            } else {
              preview(context, file.getAbsolutePath(), outPath + "_temp");
            }
          } else {
            preview(context, file.getAbsolutePath(), outPath + "_temp");
          }
        } catch (ZipException e) {
          e.printStackTrace();
          Toast.makeText(context, "预览失败", Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public void onUncompressClick() {
        if (!context.isFinishing()) {
          dialog.dismiss();
        }

        String srcFile;
        // For split archives, extraction must start at the first volume, so srcFile is derived
        // from the tapped volume's name; a volume set that fails the check stops here with a
        // toast.
        if (isVolume) {
          if (!CompressUtils.checkCompressVolumeFile(filePath)) {
            Toast.makeText(context, "文件损坏，无法解压", Toast.LENGTH_SHORT).show();
            return;
          }
          String type;
          int i = filePath.lastIndexOf(".");
          if (i != -1) {
            type = filePath.substring(i + 1);
          } else {
            type = "";
          }
          // A ".001" name is already the first volume.
          if (filePath.endsWith(".001")) {
            srcFile = filePath;
          } else if (type.length() == 3 && Pattern.matches("z\\d+", type)) {
            srcFile = filePath;
          } else if (filePath.endsWith("rar")) {
            String[] split = file.getName().split("\\.");
            if (split.length <= 2) {
              srcFile = filePath;
            } else {
              String s = split[split.length - 2];
              if (Pattern.matches("part\\d+", s)) {
                if (!"part1".equals(s)) {
                  StringBuilder sb = new StringBuilder(filePath);
                  int last = filePath.lastIndexOf(s);
                  // Rewrites the last occurrence of the part token to part 1, zero-padded to the
                  // token's digit count, so extraction starts at the first volume, e.g.
                  // "a.part2.rar" becomes "a.part1.rar" and "a.part10.rar" becomes "a.part01.rar".
                  sb.replace(last, last + s.length(), String.format(Locale.US, "part%0" + (s.length() - 4) + "d", 1));
                  srcFile = sb.toString();
                } else {
                  srcFile = filePath;
                }
              } else {
                srcFile = filePath;
              }
            }
          } else {
            // Any other split name becomes its first volume by swapping the last extension for
            // ".001", e.g. "a.7z.003" becomes "a.7z.001".
            srcFile = filePath.substring(0, i) + ".001";
          }
        } else {
          srcFile = file.getAbsolutePath();
        }
        // UnComSetActivity receives the first volume as "srcfile" and the output folder as
        // "unrarPath".
        Intent intent = new Intent(context, UnComSetActivity.class);
        intent.putExtra("srcfile", srcFile);
        intent.putExtra("unrarPath", outPath);
        context.startActivity(intent);
      }

      @Override
      public void onOtherClick() {
        if (!context.isFinishing()) {
          dialog.dismiss();
        }
        IntentBuilder.viewFile(context, file.getAbsolutePath());
      }
    });
  }

  /**
   * Same flow as the two-argument openZip, with two differences. With isRefresh the open-elsewhere
   * item is hidden. The first-volume rule is also simpler: only a ".001" name is kept, and any
   * other name has its last extension replaced, so "a.part2.rar" becomes "a.part2.001" here.
   */
  public static void openZip(final BaseActivity context, final String filePath, boolean isRefresh) {
    File file = new File(filePath);
    String outPathV = file.getParentFile().getAbsolutePath() + "/" + Command.getFileName(file.getAbsolutePath());
    final ChooseDialog dialog = new ChooseDialog();
    boolean isVolume = !CompressUtils.isCompressFileName(filePath);
    if (isVolume) {
      //分卷的压缩文件
      dialog.hidePreview();
      if (outPathV.lastIndexOf(".") != -1) {
        outPathV = outPathV.substring(0, outPathV.lastIndexOf("."));
      }
    }
    final String outPath = outPathV;
    if (isRefresh) {
      dialog.hideOther();
    }
    dialog.show(context, context.getSupportFragmentManager(), new DialogChooseListener() {
      @Override
      public void onPreviewClick() {
        if (!context.isFinishing()) {
          dialog.dismiss();
        }

        try {
          if (CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP) && !CacheUtils.isFreePreview()) {
            List<UnVipBean> list = LitePal.findAll(UnVipBean.class);
            if (list != null && list.size() > 0 && list.get(0).getPreviewCount() >= UnVipBean.PREVIEW_LIMIT_COUNT) {
              PayManager.previewGoToBuyVIP(context);
            } else {
              preview(context, file.getAbsolutePath(), outPath + "_temp");
            }
          } else {
            preview(context, file.getAbsolutePath(), outPath + "_temp");
          }
        } catch (ZipException e) {
          e.printStackTrace();
          Toast.makeText(context, "预览失败", Toast.LENGTH_SHORT).show();
        }
      }

      @Override
      public void onUncompressClick() {
        if (!context.isFinishing()) {
          dialog.dismiss();
        }

        String srcFile;
        if (isVolume) {
          if (!CompressUtils.checkCompressVolumeFile(filePath)) {
            Toast.makeText(context, "文件损坏，无法解压", Toast.LENGTH_SHORT).show();
            return;
          }

          if (filePath.endsWith(".001")) {
            srcFile = filePath;
          } else {
            srcFile = filePath.substring(0, filePath.lastIndexOf(".")) + ".001";
          }
        } else {
          srcFile = file.getAbsolutePath();
        }
        Intent intent = new Intent(context, UnComSetActivity.class);
        intent.putExtra("srcfile", srcFile);
        intent.putExtra("unrarPath", outPath);
        context.startActivity(intent);
      }

      @Override
      public void onOtherClick() {
        if (!context.isFinishing()) {
          dialog.dismiss();
        }
        IntentBuilder.viewFile(context, file.getAbsolutePath());
      }
    });
  }

  /**
   * Runs the native 7-Zip test command on the archive; exit code 0 counts as OK and every other
   * code as a failure.
   */
  public static boolean testZIPFileIsOK(String filePath) {
    return P7ZipApi.executeCommand(Command.testFileCmd(filePath)) == 0;
  }

  /**
   * If the archive needs a password, asks for it first and extracts only on confirm; cancelling
   * leaves nothing extracted. Otherwise extracts at once with an empty password.
   */
  private static void preview(final BaseActivity context, final String srcfile, final String outPath) throws ZipException {
    if (ArchiverManager.checkIsPassword(srcfile)) {
      InputPwdDialog dialog = new InputPwdDialog();
      dialog.hideBruteForce();
      dialog.show(context, context.getSupportFragmentManager(), new InputPwdDialog.InputPwdDialogClickListener() {
        @Override
        public void onBruteForceClick() {

        }

        @Override
        public void onConfirmClicked(String pwd) {
          doUnCompress(context, srcfile, outPath, pwd);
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
   * Whether the current preview has already been retried with a typed password. While false, a
   * failure prompts once; when true, the next failure ends with a toast. Success and that final
   * failure both reset it to false.
   */
  public static boolean isInputPsd = false;

  /**
   * Extracts srcfile into outPath with spaces removed by Command.deleteSpace, then, on success,
   * opens PreviewFileActivity on that folder together with the source path.
   */
  public static void doUnCompress(final BaseActivity context, final String srcfile, String outPath, final String password) {
    final String finalOutPath = Command.deleteSpace(outPath);
    ArchiverManager.getInstance().doUnArchiver(srcfile, finalOutPath, password, true, new IArchiverListener() {
      @Override
      public void onStartArchiver() {
        spotsDialog = new SpotsDialog.Builder().setContext(context).setMessage("文件预览中...").setCancelable(false).build();
        if (!context.isFinishing()) {
          spotsDialog.show();
        }
      }

      @Override
      public void onProgressArchiver(int progress, int max) {
      }

      @Override
      public void onEndArchiver(boolean success) {
        // The spinner is dismissed before branching, so a password prompt or toast is not left
        // behind it.
        if (!context.isFinishing() && spotsDialog != null) {
          spotsDialog.dismiss();
        }
        if (success) {
          // The free quota is charged only after a successful extraction; FileUtil.encodeName then
          // runs over the output before the viewer opens.
          savePreviewCount();
          FileUtil.encodeName(srcfile, finalOutPath);
          Intent intent = new Intent(context, PreviewFileActivity.class);
          intent.putExtra("path", finalOutPath);
          intent.putExtra("srcFilePath", srcfile);
          context.startActivity(intent);
          isInputPsd = false;
        } else {
          // On a first failure a password may be the cause, so the user is prompted once. Confirm
          // retries with the typed value and sets isInputPsd, so a second failure shows the toast
          // instead of another prompt.
          if (!isInputPsd) {
            InputPwdDialog dialog = new InputPwdDialog();
            dialog.hideBruteForce();
            if (!context.isFinishing()) {
              dialog.show(context, context.getSupportFragmentManager(), new InputPwdDialog.InputPwdDialogClickListener() {
                @Override
                public void onBruteForceClick() {

                }

                @Override
                public void onConfirmClicked(String pwd) {
                  doUnCompress(context, srcfile, finalOutPath, pwd);
                  isInputPsd = true;
                }

                @Override
                public void onCancelClicked() {
                  // Cancelling deletes the partly extracted folder and posts RefreshFileViewEvent
                  // so file lists redraw without it.
                  FileUtils.delDir(finalOutPath, true);
                  EventBus.getDefault().post(new RefreshFileViewEvent());
                }
              });
            }
          } else {
            // The retry also failed: clean up the same way and reset the flag for the next
            // preview.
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
   * Builds the menu for a file opened from outside the app. It offers open, compress into a ".rar"
   * beside the file and, for video or image only, a third size-compression item; for those two
   * types the second item's label changes too.
   */
  public static void openExternalFileByType(final BaseActivity activity, final String filePath, final String type) {
    if (TextUtils.isEmpty(filePath)) {
      return;
    }
    int showThirdView = 0;
    String secondItemText = "文件压缩";
    if ("video".equalsIgnoreCase(type) || "image".equalsIgnoreCase(type)) {
      showThirdView = 1;
      secondItemText = "打包压缩";
    }
    ExternalFileDialog mExternalFileDialog = new ExternalFileDialog(activity);
    mExternalFileDialog.setOnFirstClickListener("打开文件", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mExternalFileDialog.dismiss();
        if ("pdf".equalsIgnoreCase(type)) {
          PdfActivity.showPDF(activity, filePath);
        } else if ("video".equalsIgnoreCase(type)) {
          VideoPreviewActivity.startIntent(activity, filePath);
        } else if ("html".equalsIgnoreCase(type)) {
          // HTML opens through UserAgreementActivity with type "4" here, whereas openFileByType
          // uses FileShowActivity.
          UserAgreementActivity.gotoAgressmentByType("4", filePath, activity);
        } else if ("image".equalsIgnoreCase(type)) {
          PhotoVIewActivity.show(activity, filePath);
        } else {
          if (BaseApplication.isX5LoadSuccess) {
            if ("doc".equalsIgnoreCase(type)) {
              FileShowActivity.show(activity, filePath);
            }
          } else {
            initQbSDK(activity, type, filePath);
          }
        }
      }
    });

    mExternalFileDialog.setOnSecondClickListener(secondItemText, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mExternalFileDialog.dismiss();

        // The archive name comes from getName, so "/sdcard/Movies/clip.final.mp4" gives
        // "/sdcard/Movies/clip.rar"; the single source path goes in the "scrPaths" array.
        String destPath = new File(filePath).getParent() + "/" + getName(filePath) + ".rar";
        Intent intent = new Intent(activity, ComSetActivity.class);
        intent.putExtra("destpath", destPath);
        intent.putExtra("scrPaths", new String[]{filePath});
        activity.startActivity(intent);
      }
    });
    // The third item is hidden for every type except video and image, so only two choices show.
    if (showThirdView == 0) {
      mExternalFileDialog.hideThirdItem();
    } else {
      mExternalFileDialog.setOnThirdClickListener("大小压缩", new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mExternalFileDialog.dismiss();
          if ("video".equalsIgnoreCase(type)) {
            VideoComActivity.startMe(activity, filePath);
          } else if ("image".equalsIgnoreCase(type)) {
            ImageComSizeActivity.startMe(activity, filePath);
          }
        }
      });
    }
    // The dialog is shown only while the activity is alive.
    if (activity != null && !activity.isFinishing()) {
      mExternalFileDialog.show();
    }
  }

  /**
   * Base name for the archive: a directory keeps its full name, while a file keeps only the text
   * before its first dot, e.g. "a.b.txt" gives "a".
   */
  private static String getName(String filePath) {
    File file = new File(filePath);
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
   * Increments the stored preview count under the same condition that gates preview in openZip, so
   * users outside that condition are never counted. Only the first UnVipBean row is used; with no
   * row, one is created at count 1, and each later successful preview adds 1, so after three
   * previews it holds 3.
   */
  private static void savePreviewCount() {
    if (CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP) && !CacheUtils.isFreePreview()) {
      final List<UnVipBean> list = LitePal.findAll(UnVipBean.class);
      if (list == null || list.size() == 0) {
        UnVipBean bean = new UnVipBean();
        bean.setPreviewCount(1);
        bean.save();
      } else {
        UnVipBean bean = list.get(0);
        bean.setPreviewCount(bean.getPreviewCount() + 1);
        bean.save();
      }
    }
  }
}
