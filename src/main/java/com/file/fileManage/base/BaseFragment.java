/*
 * Base for fragments that inflate a subclass-named layout, call startDo once rootView exists, and
 * load lazily. setUserVisibleHint records isVisible and routes to onVisible, which calls lazyLoad,
 * or to onInvisible. onDestroyView releases any adControl view.
 */
package com.file.fileManage.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.yingyongduoduo.ad.ADControl;

public abstract class BaseFragment extends Fragment {
	public ADControl adControl;
	protected View rootView;
	protected boolean isVisible;
	protected boolean isPrepared;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(getLayoutRes(), container, false);
		startDo();
		return rootView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// setUserVisibleHint can be called before onCreateView, so lazyLoad overrides should not
		// assume rootView is set.
		if(getUserVisibleHint()) {
			isVisible= true;
			onVisible();
		} else {
			isVisible = false;
			onInvisible();
		}
	}

	/**
	 * 当fragment可见时, 实现数据懒加载
	 */
	public void onVisible() {
		lazyLoad();
	}

	public void lazyLoad() {
	}

	public void onInvisible() {
	}

	public abstract int getLayoutRes();

	public abstract void startDo();

	private Toast mToast;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (adControl != null) adControl.destroyView();
	}

}
