/*
 * Shows a storage dashboard: on startDo it binds the views, registers on the EventBus and may ask
 * for storage permission; on each resume it shows used/total space with an animated bar and, when
 * due, refreshes file counts. The counts come from RxJava tasks that scan on io threads and write
 * the TextViews on the main thread, either through FileCategoryHelper or by walking fixed
 * directories into three lists. Button taps open other screens only while write-storage permission
 * is held; otherwise a tip dialog offers a permission request. The fields refreshTime and
 * isRefreshFromDelete decide when onResume refreshes. The permission callbacks, the delete event
 * and the settings launch set isRefreshFromDelete, and refreshAllData clears it.
 */
package com.dravetix.seven_z.fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.adapter.ClearAppAdapter;
import com.dravetix.seven_z.base.BaseFragment;
import com.dravetix.seven_z.callback.GridChooseListener;
import com.dravetix.seven_z.dao.AppInfoBean;
import com.dravetix.seven_z.event.AutoLoginEvent;
import com.dravetix.seven_z.event.DeleteRefreshFileEvent;
import com.dravetix.seven_z.event.RegisterLoginEvent;
import com.dravetix.seven_z.fileHelper.FileCategoryHelper;
import com.dravetix.seven_z.fileHelper.FileInfo;
import com.dravetix.seven_z.fileHelper.FileUtil;
import com.dravetix.seven_z.net.net.CacheUtils;
import com.dravetix.seven_z.net.net.constants.FeatureEnum;
import com.dravetix.seven_z.ui.DocActivity;
import com.dravetix.seven_z.ui.FilePreviewActivity;
import com.dravetix.seven_z.ui.ImageSetActivity;
import com.dravetix.seven_z.ui.LoginActivity;
import com.dravetix.seven_z.ui.MainActivity;
import com.dravetix.seven_z.ui.MusicActivity;
import com.dravetix.seven_z.ui.PayVipActivity;
import com.dravetix.seven_z.ui.SearchActivity;
import com.dravetix.seven_z.ui.VideoActivity;
import com.dravetix.seven_z.ui.VideoAndImageComSetActivity;
import com.dravetix.seven_z.ui.WechatFileActivity;
import com.dravetix.seven_z.utils.AppUtils;
import com.dravetix.seven_z.utils.PublicUtil;
import com.dravetix.seven_z.utils.ScreenUtils;
import com.dravetix.seven_z.weight.CommonTipDialog2;
import com.dravetix.seven_z.weight.GridChooseDialog;
import com.dravetix.seven_z.weight.SimpleToolbar;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Host activity must be a MainActivity, because initTool casts to it to install the toolbar.
 */
public class FileFragment extends BaseFragment implements View.OnClickListener {

    ProgressBar progressBar;
    SimpleToolbar toolBar;
    TextView tvApkCount;
    TextView tvDocCount;
    TextView tvMovCount;
    TextView tvMusCount;
    TextView tvPicCount;
    TextView tvTotal;
    TextView tvZipCount;
    /**
     * Created in init and refreshed on io threads by the two category tasks; getCategoryInfo reads
     * it on the main thread once a task signals.
     */
    public FileCategoryHelper fileCategoryHelper;

    private ClearAppAdapter clearAppAdapter;
    private Button btnClear;
    private Button btnBuyVip;
    private PopupWindow popupWindow;

    private SharedPreferences mSharedPreferences;
    /**
     * When true and write permission is held, the next onResume refreshes even inside the
     * 30-second window; refreshAllData resets it to false.
     */
    private boolean isRefreshFromDelete = false;
    /**
     * Time in ms when refreshAllData last started; its start value of 0 makes the first resume
     * always refresh.
     */
    long refreshTime = 0;

    /**
     * Each scan swaps in a new list rather than filling this one, and the lists start empty so the
     * counts read 0 until the scans arrive.
     */
    private List<FileInfo> wxFileList = new ArrayList<>(0);
    private List<FileInfo> qqFileList = new ArrayList<>(0);
    private List<FileInfo> bdyunFileList = new ArrayList<>(0);

    /**
     * onRequestPermissionsResult acts only on results carrying this code.
     */
    private static final int REQUEST_CODE_PERMISSION = 100;

    /**
     * Built on first need and reused, so its two button listeners are set only once.
     */
    private CommonTipDialog2 mPermissionTipDialog;

    @Override
    public void startDo() {
        init();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_file;
    }

    private void init() {
        // Guarded because EventBus refuses a second registration of the same subscriber;
        // onDestroyView unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The "permissionTime" entry in this store rate-limits the startup permission prompt in
        // firstInitPermission.
        mSharedPreferences = requireActivity().getSharedPreferences("common_shared", Context.MODE_PRIVATE);


        progressBar = rootView.findViewById(R.id.progressBar);
        toolBar = rootView.findViewById(R.id.toolBar);
        tvApkCount = rootView.findViewById(R.id.tvApkCount);
        tvDocCount = rootView.findViewById(R.id.tvDocCount);
        tvMovCount = rootView.findViewById(R.id.tvMovCount);
        tvMusCount = rootView.findViewById(R.id.tvMusCount);
        tvPicCount = rootView.findViewById(R.id.tvPicCount);
        tvTotal = rootView.findViewById(R.id.tvTotal);
        tvZipCount = rootView.findViewById(R.id.tvZipCount);

        rootView.findViewById(R.id.btnApk).setOnClickListener(this);
        rootView.findViewById(R.id.btnDoc).setOnClickListener(this);
        rootView.findViewById(R.id.btnMusic).setOnClickListener(this);
        rootView.findViewById(R.id.btnPhoneMemory).setOnClickListener(this);
        rootView.findViewById(R.id.btnPic).setOnClickListener(this);
        rootView.findViewById(R.id.btnQQ).setOnClickListener(this);
        rootView.findViewById(R.id.btnBdyun).setOnClickListener(this);
        rootView.findViewById(R.id.btnSearch).setOnClickListener(this);
        rootView.findViewById(R.id.btnVideo).setOnClickListener(this);
        rootView.findViewById(R.id.btnWx).setOnClickListener(this);
        rootView.findViewById(R.id.btnZip).setOnClickListener(this);

        rootView.findViewById(R.id.img_more).setOnClickListener(this);
        rootView.findViewById(R.id.image_compress_layout).setOnClickListener(this);
        rootView.findViewById(R.id.video_compress_layout).setOnClickListener(this);

        TextView appNameTv = rootView.findViewById(R.id.appName);
        String appName = PublicUtil.getAppName();
        appNameTv.setText(appName);

        // Needs toolBar, so it must run after the findViewById calls above.
        initTool();

        // Must exist before firstInitPermission, whose grant path and later refreshes call into
        // the helper.
        fileCategoryHelper = new FileCategoryHelper(getActivity());
        firstInitPermission();
    }


    @Override
    public void onResume() {
        super.onResume();
        // A null SD card info clears the usage text and leaves the bar untouched.
        FileUtil.SDCardInfo sDCardInfo = FileUtil.getSDCardInfo();
        if (null != sDCardInfo) {
            long usedSize = sDCardInfo.total - sDCardInfo.free;
            long totalSize = sDCardInfo.total;
            tvTotal.setText("已使用" + FileUtil.convertStorage(usedSize) + "/" + FileUtil.convertStorage(totalSize));
            // Multiplies by 100 before dividing so integer division keeps the percentage: total 64
            // GB and free 16 GB give 48 GB used, 48*100/64 = 75, whereas 48/64 would be 0 first.
            setAnimation((int) ((sDCardInfo.total - sDCardInfo.free) * 100 / sDCardInfo.total));
        } else {
            tvTotal.setText("");
        }

        // Refreshes when over 30 s have passed since the last refresh, or when the flag is set and
        // write permission is granted. Example: a resume 10 s after a refresh with the flag unset
        // does nothing.
        if ((System.currentTimeMillis() - refreshTime > 30000) || (isRefreshFromDelete && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            refreshAllData();
        }
    }


    /**
     * Starts five independent async tasks and returns at once; the timestamp marks their start,
     * not their completion.
     */
    private void refreshAllData() {
        calculateCategorySize();
        calculateZipCategorySize();
        calculateWxOrQQSize("wx");
        calculateWxOrQQSize("qq");
        calculateWxOrQQSize("bdyun");
        refreshTime = System.currentTimeMillis();

        isRefreshFromDelete = false;
    }

    /**
     * Builds four directory paths under the SD root joined by commas; calculateWxOrQQSize splits
     * on those commas, so each piece must be a full path.
     */
    private String buildWxPath() {
        String path = FileUtil.getSdDirectory();
        path += "/Tencent/MicroMsg/Download/,";
        path += FileUtil.getSdDirectory() + "/Tencent/MicroMsg/WeiXin/,";
        path += FileUtil.getSdDirectory() + "/Android/data/com.tencent.mm/MicroMsg/Download/,";
        path += FileUtil.getSdDirectory() + "/Pictures/WeiXin/";

        return path;
    }

    /**
     * Clears the list for the given type, then scans that type's directories into a new list on an
     * io thread, and on the main thread puts that list in place of the type's list and shows the
     * counts. Any type other than "wx", "qq" or "bdyun" leaves the
     * path empty. Splitting the empty path yields one empty item, which onRefreshFileList rejects
     * because it does not exist.
     */
    private void calculateWxOrQQSize(String type) {
        // Stays empty for any other type, as the javadoc describes.
        String finalPath = "";

        if ("wx".equalsIgnoreCase(type)) {
            wxFileList.clear();

            finalPath = buildWxPath();
        } else if ("qq".equalsIgnoreCase(type)) {
            qqFileList.clear();
            String path = FileUtil.getSdDirectory() + "/Tencent/QQfile_recv";
            path += "," + FileUtil.getSdDirectory() + "/Tencent/QQ_Images";
            path += "," + FileUtil.getSdDirectory() + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv";

            finalPath = path;
        } else if ("bdyun".equalsIgnoreCase(type)) {
            bdyunFileList.clear();
            finalPath = FileUtil.getSdDirectory() + "/BaiduNetdisk";
        }

        // Copied into a local that is never reassigned so the anonymous subscriber can capture it.
        String path = finalPath;

        Observable.create(new ObservableOnSubscribe<List<FileInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<FileInfo>> emitter) throws Exception {
                List<FileInfo> list = new ArrayList<>();
                // Gives four entries for wx, three for qq and one for bdyun; each is walked into
                // the same list.
                String[] array = path.split(",");
                for (String item : array) {
                    onRefreshFileList(item, list);
                }

                // Emits a single value and never completes; the observer disposes itself after
                // receiving it.
                emitter.onNext(list);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<FileInfo>>() {
                    Disposable d;

                    @Override
                    public void onSubscribe(Disposable d) {
                        this.d = d;
                    }

                    @Override
                    public void onNext(List<FileInfo> list) {
                        // The captured type decides which field takes the new list.
                        if ("wx".equalsIgnoreCase(type)) {
                            wxFileList = list;
                        } else if ("qq".equalsIgnoreCase(type)) {
                            qqFileList = list;
                        } else if ("bdyun".equalsIgnoreCase(type)) {
                            bdyunFileList = list;
                        }

                        // All three counts are redrawn on every result, so the screen ends up
                        // right after all three scans report; a list still cleared shows 0
                        // meanwhile.
                        int wxFileListSize = wxFileList.size();
                        TextView tv_wx_file_count = rootView.findViewById(R.id.tv_wx_file_count);
                        tv_wx_file_count.setText("(" + wxFileListSize + ")");

                        int qqFileListSize = qqFileList.size();
                        TextView tv_qq_file_count = rootView.findViewById(R.id.tv_qq_file_count);
                        tv_qq_file_count.setText("(" + qqFileListSize + ")");

                        int bdyunFileListSize = bdyunFileList.size();
                        TextView tv_bdyun_file_count = rootView.findViewById(R.id.tv_bdyun_file_count);
                        tv_bdyun_file_count.setText("(" + bdyunFileListSize + ")");

                        // The single value has been handled, so the subscription is released here.
                        d.dispose();
                    }

                    // Left empty, so a failed scan leaves that count showing its earlier text.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Walks dir recursively and adds every regular file that passes the filters to the given
     * list. Returns false only when dir is missing or is not a directory. An empty or
     * unreadable directory returns true and adds nothing.
     */
    public boolean onRefreshFileList(String dir, List<FileInfo> list) {
        File file = new File(dir);
        if (!file.exists() || !file.isDirectory()) {
            return false;
        }
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            return true;
        }
        for (File child : files) {
            String childPath = child.getAbsolutePath();
            // A child rejected here is skipped whole; if it is a directory, its subtree is never
            // walked.
            if (!FileUtil.isNormalFile(childPath) || !FileUtil.shouldShowFile(childPath))
                continue;

            // Children whose info cannot be built are skipped.
            FileInfo lFileInfo = FileUtil.GetFileInfo(child, false);
            if (lFileInfo == null) {
                continue;
            }

            // Recursion shares the same list, so files at every depth land in one flat list; the
            // nested return value is ignored.
            if (lFileInfo.isDir()) {
                //递归
                onRefreshFileList(lFileInfo.getFilePath(), list);
            } else {
                list.add(lFileInfo);
            }
        }

        return true;
    }

    private void initTool() {
        // Title reuses the app name that init also puts in the appName view.
        toolBar.setMainTitle(PublicUtil.getAppName());
        toolBar.showImgTitleBack(false);
        ((MainActivity) getActivity()).setSupportActionBar(toolBar);

        // The more button shows only when payment is needed and the ZIP feature is not yet usable;
        // the same rule appears in onHiddenChanged and both login handlers.
        rootView.findViewById(R.id.img_more).setVisibility(CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP) ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-checked whenever the fragment is shown or hidden, since pay state may change while
        // another tab is in front.
        rootView.findViewById(R.id.img_more).setVisibility(CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP) ? View.VISIBLE : View.GONE);
    }

    private void calculateZipCategorySize() {
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                // The slow scan runs on an io thread; the emitted 1 only signals that the helper's
                // data is ready.
                fileCategoryHelper.refreshZipCategoryInfo();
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
                    public void onNext(Integer integer) {

                        // Read through getCategoryInfo so a missing Zip entry yields a fresh
                        // CategoryInfo instead of a null.
                        tvZipCount.setText("" + getCategoryInfo(FileCategoryHelper.FileCategory.Zip).count);

                        d.dispose();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void calculateCategorySize() {
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                // Refreshes the non-zip categories; the five counts below are read from it only
                // after this returns.
                fileCategoryHelper.refreshCategoryInfo();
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
                    public void onNext(Integer integer) {

                        tvMusCount.setText("" + getCategoryInfo(FileCategoryHelper.FileCategory.Music).count);
                        tvApkCount.setText("" + getCategoryInfo(FileCategoryHelper.FileCategory.Apk).count);
                        tvDocCount.setText("" + getCategoryInfo(FileCategoryHelper.FileCategory.Doc).count);
                        tvMovCount.setText("" + getCategoryInfo(FileCategoryHelper.FileCategory.Video).count);
                        tvPicCount.setText("" + getCategoryInfo(FileCategoryHelper.FileCategory.Picture).count);

                        // Released after the one signal, as in the other tasks.
                        d.dispose();
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private FileCategoryHelper.CategoryInfo getCategoryInfo(FileCategoryHelper.FileCategory fileCategory) {
        FileCategoryHelper.CategoryInfo categoryInfo = fileCategoryHelper.getCategoryInfos().get(fileCategory);
        // The fallback instance is not stored in the map, so a later refresh can still fill the
        // real entry.
        return null == categoryInfo ? new FileCategoryHelper.CategoryInfo() : categoryInfo;
    }

    private void setAnimation(int progress) {
        // Always animates from 0, so every resume replays the fill; a progress of 75 climbs 0 to
        // 75 over 800 ms, slow at first.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, progress).setDuration(800);
        valueAnimator.setInterpolator(new AccelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progressBar.setProgress((Integer) animation.getAnimatedValue());
            }
        });
        valueAnimator.start();
    }

    @Override
    public void onClick(View v) {

        // Except for btnClear, btnBuyVip and the menu ids, each case runs only when
        // checkPermission returns true; on false it has already shown the tip dialog.
        switch (v.getId()) {
            case R.id.btnApk:
                if (checkPermission()) {
                    // MusicActivity is shared by btnApk (102) and btnZip (101), told apart only by
                    // this extra.
                    startActivity(new Intent(getActivity(), MusicActivity.class).putExtra("music_activity_extra", 102));
                }
                break;
            case R.id.btnDoc:
                if (checkPermission()) {
                    startActivity(new Intent(getActivity(), DocActivity.class));
                }
                break;
            case R.id.btnZip:
                if (checkPermission()) {
                    startActivity(new Intent(getActivity(), MusicActivity.class).putExtra("music_activity_extra", 101));
                }
                break;
            case R.id.btnMusic:
                if (checkPermission()) {
                    VideoActivity.goMusic(getActivity());
                }
                break;
            case R.id.video_compress_layout:
                if (checkPermission()) {
                    VideoAndImageComSetActivity.startMe(getActivity(), VideoAndImageComSetActivity.TYPE_VIDEO);
                }
                break;
            case R.id.image_compress_layout:
                if (checkPermission()) {
                    VideoAndImageComSetActivity.startMe(getActivity(), VideoAndImageComSetActivity.TYPE_IMAGE);
                }
                break;
            case R.id.btnPhoneMemory:
                if (checkPermission()) {
                    startActivity(new Intent(getActivity(), FilePreviewActivity.class));
                }
                break;
            case R.id.btnPic:
                if (checkPermission()) {
                    startActivity(new Intent(getActivity(), ImageSetActivity.class));
                }
                break;
            case R.id.btnQQ:
                if (checkPermission()) {
                    // WechatFileActivity serves btnWx (103), btnQQ (104) and btnBdyun (105), told
                    // apart by the extra value.
                    startActivity(new Intent(getActivity(), WechatFileActivity.class).putExtra("wx_activity_extra", 104));
                }
                break;
            case R.id.btnBdyun:
                if (checkPermission()) {
                    startActivity(new Intent(getActivity(), WechatFileActivity.class).putExtra("wx_activity_extra", 105));
                }
                break;
            case R.id.btnSearch:
                if (checkPermission()) {
                    startActivity(new Intent(getActivity(), SearchActivity.class));
                }
                break;
            case R.id.btnVideo:
                if (checkPermission()) {
                    VideoActivity.goVideo(getActivity());
                }
                break;
            case R.id.btnWx:
                if (checkPermission()) {
                    startActivity(new Intent(getActivity(), WechatFileActivity.class).putExtra("wx_activity_extra", 103));
                }
                break;

            // btnClear and btnBuyVip sit inside the popup built by showMoreMenu, which makes this
            // fragment their listener; the popup is dismissed after acting.
            case R.id.btnClear:
                showClearDialog();
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.btnBuyVip:
                // Buying needs an account, so a logged-out user goes to login first.
                if (CacheUtils.isLogin()) {
                    startActivity(new Intent(getActivity(), PayVipActivity.class));
                } else {
                    LoginActivity.startMe(getActivity());
                }
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.img_more:
            case R.id.imgTitleMenuLeft:
                showMoreMenu();
                break;
            default:
                break;
        }
    }

    private void showClearDialog() {
        // Captured before the thread starts, since the worker thread uses it for the app lookups.
        final FragmentActivity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Collects installed apps whose names match either of two fixed keywords, on a
                // plain thread because the lookup can be slow; results of both searches are
                // merged.
                ArrayList appInfoBeans = AppUtils.getPackageNameByAppName(activity, "管家");
                appInfoBeans.addAll(AppUtils.getPackageNameByAppName(activity, "卫士"));
                // Posts back to the main looper because the toast and dialog must be created on
                // the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left the screen while the lookup ran.
                        if (getActivity() == null) {
                            return;
                        }
                        // No matches gives a toast; otherwise the matches fill a grid dialog.
                        if (appInfoBeans.size() == 0) {
                            Toast.makeText(getActivity(), "没有找到任何相关应用", Toast.LENGTH_SHORT).show();
                        } else {
                            GridChooseDialog gridChooseDialog = new GridChooseDialog();
                            // Kept in a field so the listener's getAdapter can return it.
                            clearAppAdapter = new ClearAppAdapter(appInfoBeans, getActivity());
                            gridChooseDialog.show(getActivity(), getActivity().getSupportFragmentManager(), new GridChooseListener() {
                                @Override
                                public void onItemClick(int pos) {
                                    // Launches the chosen app's launcher entry through the
                                    // component stored in its AppInfoBean.
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    intent.setComponent(((AppInfoBean) appInfoBeans.get(pos)).getComponentName());
                                    startActivity(intent);
                                }

                                @Override
                                public BaseAdapter getAdapter() {
                                    return clearAppAdapter;
                                }
                            });
                        }
                    }
                });

            }
        }).start();
    }

    private void showMoreMenu() {
        // The popup is built once and reused, so the buy button's visibility is decided only on
        // that first build.
        if (popupWindow == null) {
            float w = ScreenUtils.dip2px(142);
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.file_more_menu, null, false);
            btnClear = contentView.findViewById(R.id.btnClear);
            btnBuyVip = contentView.findViewById(R.id.btnBuyVip);
            btnBuyVip.setVisibility(CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP) ? View.VISIBLE : View.GONE);

            btnClear.setOnClickListener(this);
            btnBuyVip.setOnClickListener(this);
            int h = (int) ScreenUtils.dip2px(52);
            // Focusable popup 120dp wide and 52dp tall; with outside touch enabled, a tap outside
            // dismisses it.
            popupWindow = new PopupWindow(contentView, (int) ScreenUtils.dip2px(120), h, true);
            popupWindow.setElevation(10);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setTouchable(true);
        }
        // Anchored under img_more and pulled up by 10 pixels.
        popupWindow.showAsDropDown(rootView.findViewById(R.id.img_more), 0, -10);
    }

    private void firstInitPermission() {
        // A missing entry reads as 0, which marks the very first launch.
        long lastPermissionTime = mSharedPreferences.getLong("permissionTime", 0);
        if (lastPermissionTime == 0) {
            // First launch only records the time and skips the prompt.
            mSharedPreferences.edit().putLong("permissionTime", System.currentTimeMillis()).apply();
            return;
        }
        long permissionPeriod = 60 * 60 * 24 * 1000L;
        // Later launches prompt at most once per 24 hours: stamped at T, a launch at T+2h returns,
        // one at T+25h re-stamps and checks.
        if ((System.currentTimeMillis() - lastPermissionTime) < permissionPeriod) {
            return;
        }

        mSharedPreferences.edit().putLong("permissionTime", System.currentTimeMillis()).apply();

        // Shows the dialog only if permission is still missing.
        checkPermission();
    }

    private boolean checkPermission() {
        FragmentActivity activity = getActivity();
        // Throws when the fragment is detached, before any permission check runs.
        Objects.requireNonNull(activity);
        // Checks only the write permission, though requestPermission asks for both read and write.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            showPermissionTipDialog();
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // Denial shows the tip dialog again; a grant sets the flag so the next onResume
                // refreshes.
                boolean verifyForPermission = verifyForPermission(grantResults);
                if (!verifyForPermission) {
                    showPermissionTipDialog();
                } else {
                    isRefreshFromDelete = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 验证是否获取了权限
     */
    private static boolean verifyForPermission(@NonNull int[] grantResults) {
        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // An empty grantResults also reaches here, so it counts as granted.
        return true;
    }

    private void showPermissionTipDialog() {
        if (mPermissionTipDialog == null) {
            // Listeners below refer to this field, so it must be assigned before they can fire.
            mPermissionTipDialog = new CommonTipDialog2(getActivity());
            mPermissionTipDialog.setTip(getString(R.string.permisstion_tips));

            mPermissionTipDialog.setOnCancelButtonClickListener("取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPermissionTipDialog.dismiss();
                }
            });

            mPermissionTipDialog.setOnOkButtonClickListener("去授权", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPermissionTipDialog.dismiss();
                    requestPermission();
                }
            });
        }

        // Built even when the activity is gone, but shown only while it is alive and not
        // finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Prevents stacking a second copy when several guarded buttons are tapped.
        if (!mPermissionTipDialog.isShowing()) {
            mPermissionTipDialog.show();
        }
    }

    private void requestPermission() {

        // XXPermissions reports through the callback below rather than through
        // onRequestPermissionsResult.
        XXPermissions.with(this)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // A partial grant only toasts; counts are refreshed only when every
                        // requested permission is granted.
                        if (!all) {
                            Toast.makeText(requireActivity(), "获取权限失败，请到应用详情开启存储权限", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Refreshes here directly instead of waiting for the next onResume.
                        refreshAllData();
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // After a permanent denial, the system prompt cannot reappear, so the
                        // library's permission settings page is opened instead.
                        if (never) {
                            XXPermissions.startPermissionActivity(requireActivity(), permissions);
                        }
                    }
                });

    }


    public void startAppDetailActivity(Context context) {
        Intent localIntent = new Intent();
        // Opens this app's details page in system settings; NEW_TASK lets a non-activity context
        // start it.
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(localIntent);
            // Set only after a successful launch, so returning from settings triggers a refresh if
            // permission was granted there.
            isRefreshFromDelete = true;
        } catch (Exception e) {
            Toast.makeText(context,"请前往系统设置页开启存储权限！",Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void deleteToRefresh(DeleteRefreshFileEvent event) {
        // Only marks the data stale; the refresh happens on the next onResume.
        isRefreshFromDelete = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void AutoLoginEvent(AutoLoginEvent event) {
        // A successful auto login may change pay state, so the more button's rule is applied
        // again.
        if (event != null && event.isSuccess()) {
            rootView.findViewById(R.id.img_more).setVisibility(CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP) ? View.VISIBLE : View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processRegisterAndLoginEvent(final RegisterLoginEvent event) {
        if (event == null) {
            return;
        }
        // Failed register or login events leave the more button as it is.
        if (event.success) {
            rootView.findViewById(R.id.img_more).setVisibility(CacheUtils.isNeedPay() && !CacheUtils.canUse(FeatureEnum.ZIP) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters with the view so no event handler touches rootView after destruction; init
        // re-registers when set up again.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
