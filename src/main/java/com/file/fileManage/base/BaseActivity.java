/*
 * Serves as the common base for activities: onCreate inflates the layout that a subclass names
 * through getLayoutID, stores the activity in mActivity, and only then calls init, so init can
 * already find views. Resume and pause are reported to MobclickAgent, and onDestroy sets
 * hasDestroied and tears down any adControl view.
 */
package com.file.fileManage.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.yingyongduoduo.ad.ADControl;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
	public abstract int getLayoutID();

	public abstract void init();

	public boolean hasDestroied = false;
	public ADControl adControl;

	protected Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutID());
		mActivity = this;
		init();
	}

	/**
	 * One Toast is reused, so repeated showToast calls replace the visible text instead of queuing
	 * new toasts.
	 */
	private Toast mToast;

	public void showToast(String noti) {
		if (mToast == null) {
			mToast = Toast.makeText(this, noti, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(noti);
		}
		mToast.show();
	}

	@Override
	public void onClick(View view) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		hasDestroied = true;
		if (adControl != null) adControl.destroyView();
	}
}
