/*
 * Runs process-wide setup when the app starts. It publishes the context in appContext and
 * initializes LitePal and CacheUtils. It then fills AppConfig through initConfig and sets the
 * media player key. Last, it starts X5 web-core initialization, whose result arrives later in
 * isX5LoadSuccess. initConfig reads appContext, so it must only run after appContext has been
 * assigned.
 */
package com.file.fileManage.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;

import com.baidu.cloud.media.player.BDCloudMediaPlayer;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.file.fileManage.net.net.CacheUtils;
import com.file.fileManage.utils.GetVersionCodeUtils;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.yingyongduoduo.ad.ADControl;
import com.yingyongduoduo.ad.config.AppConfig;
import com.yingyongduoduo.ad.utils.IData;

import java.io.File;

import org.litepal.LitePal;

public class BaseApplication extends Application {
	public static Context appContext;
	private final String ak = "YOUR_BAIDU_AK";
	/**
	 * Stays false until the X5 callback reports a successful core load, so any check made before
	 * that callback sees false.
	 */
	public static boolean isX5LoadSuccess;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		LitePal.initialize(this);
		CacheUtils.init(this);
		initConfig();
		BDCloudMediaPlayer.setAK(ak);
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			builder.detectFileUriExposure();
		}
		QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
			@Override
			public void onCoreInitFinished(){

			}

			// 为true表示x5内核加载成功，否则表示x5内核加载失败
			@Override
			public void onViewInitFinished(boolean b) {
				isX5LoadSuccess = b;
			}

		};
		QbSdk.initX5Environment(getApplicationContext(), cb);
	}

	/**
	 * Reads the version code and the UMENG_APPKEY and UMENG_CHANNEL metadata into AppConfig. If
	 * the package lookup throws NameNotFoundException, those three keys keep their old values and
	 * only the cache paths below are set. Resetting lastshowadTime to 0 restarts the ad timing.
	 */
	public static void initConfig() {
		Fresco.initialize(appContext);
		ApplicationInfo info;
		try {
			info = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
			AppConfig.versioncode = GetVersionCodeUtils.getVersionCode(appContext);
			AppConfig.APPKEY = info.metaData.getString("UMENG_APPKEY");
			AppConfig.Channel = info.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		AppConfig.youkulibPath = appContext.getCacheDir() + File.separator + "videoparse.jar";
		AppConfig.appstorePath = appContext.getCacheDir() + File.separator + "appstore.jar";
		AppConfig.GZHPath = IData.DEFAULT_GZH_CACHE;
		ADControl.lastshowadTime = 0;
	}

	public static void tbsDownloader() {
		TbsDownloader.startDownload(appContext);
	}
}
