/*
 * Shows one tab of file sections supplied by the hosting WechatFileActivity, chosen by the "type"
 * argument set in newInstance. Loading is lazy: startDo marks the view prepared and lazyLoad runs
 * init only once it is also visible, then clears isPrepared so init runs once. init fills the list
 * and hands the adapter to the activity, and onVisible hands it over again each time the tab
 * becomes visible again.
 */
package com.dravetix.seven_z.fragment;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravetix.seven_z.R;
import com.dravetix.seven_z.adapter.CateSectionAdapter;
import com.dravetix.seven_z.base.BaseFragment;
import com.dravetix.seven_z.fileHelper.FileInfoSection;
import com.dravetix.seven_z.ui.WechatFileActivity;

import java.util.ArrayList;
import java.util.List;

public class WechatFileFragment extends BaseFragment {

    private static final String LOG_TAG = "WXFileFragment";
    private List<FileInfoSection> fileInfoSections = new ArrayList<>(0);
    private CateSectionAdapter mAdapter;
    RecyclerView rv;
    private WechatFileActivity wxActivity;

    /**
     * Types 0 to 4 select getFileList, getPics, getVideos, getDocs and getOthers in init; any
     * other value leaves the list empty.
     */
    public static WechatFileFragment newInstance(int type) {
        WechatFileFragment instance = new WechatFileFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_picture;
    }

    @Override
    public void startDo() {
        isPrepared = true;
        lazyLoad();
    }

    @Override
    public void lazyLoad() {
        if (isPrepared && isVisible) {
            //初始化
            init();
            // Reset so later lazyLoad calls do not rebuild the list.
            isPrepared = false;
        }
    }


    private void init() {
        rv = (RecyclerView) rootView.findViewById(R.id.rv);
        // The cast requires WechatFileActivity as host; any other activity throws
        // ClassCastException.
        wxActivity = (WechatFileActivity) getActivity();
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new CateSectionAdapter(fileInfoSections);
        rv.setAdapter(mAdapter);
        mAdapter.bindToRecyclerView(rv);
        // The loading placeholder is replaced by no_file when the chosen source has no sections.
        mAdapter.setEmptyView(R.layout.loading, rv);

        int type = getArguments().getInt("type");
        if (type == 0) {
            fileInfoSections.addAll(wxActivity.getFileList());
        } else if (type == 1) {
            fileInfoSections.addAll(wxActivity.getPics());
        } else if (type == 2) {
            fileInfoSections.addAll(wxActivity.getVideos());
        } else if (type == 3) {
            fileInfoSections.addAll(wxActivity.getDocs());
        } else if (type == 4) {
            fileInfoSections.addAll(wxActivity.getOthers());
        }

        if (fileInfoSections.isEmpty()) {
            mAdapter.setEmptyView(R.layout.no_file, rv);
        }
        mAdapter.replaceData(fileInfoSections);
        wxActivity.setmAdapter(mAdapter);
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // wxActivity is null until init has run, so no adapter is handed over before the first
        // load.
        if (wxActivity != null) {
            wxActivity.setmAdapter(mAdapter);
        }
    }
}
