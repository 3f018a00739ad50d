/*
 * Lists one category of files from the hosting WXFileActivity, chosen by the type argument, in a
 * vertical list. Like the picture tab, it loads lazily and once, when the fragment is both
 * prepared and visible. Unlike the picture tab, it copies the activity's lists on the main thread
 * with no background step. On every later show it hands its adapter back to the activity.
 */
package com.file.fileManage.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.file.fileManage.adapter.CateSectionAdapter;
import com.file.fileManage.base.BaseFragment;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.ui.WXFileActivity;
import com.dravetix.rar.R;

import java.util.ArrayList;
import java.util.List;

public class WXFileFragment extends BaseFragment {

    private static final String LOG_TAG = "WXFileFragment";

    private List<FileInfoSection> fileInfoSections = new ArrayList<>(0);

    RecyclerView rv;

    private WXFileActivity wxActivity;

    private CateSectionAdapter mAdapter;

    public static WXFileFragment newInstance(int type) {
        WXFileFragment fragment = new WXFileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void startDo() {
        isPrepared = true;
        lazyLoad();
    }

    @Override
    public void lazyLoad() {
        // Clearing isPrepared after init keeps later visibility changes from appending the same
        // sections a second time.
        if (isPrepared && isVisible) {
            init();
            isPrepared = false;
        }
    }

    private void init() {
        rv = rootView.findViewById(R.id.rv);
        wxActivity = (WXFileActivity) getActivity();
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(mAdapter = new CateSectionAdapter(fileInfoSections));
        mAdapter.bindToRecyclerView(rv);
        mAdapter.setEmptyView(R.layout.loading, rv);

        // 0 selects getFileList, 1 getPics, 2 getVideos, 3 getDocs and 4 getOthers. A missing
        // argument reads as 0, and any other value leaves the list empty, so the no-file view
        // replaces the loading view.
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
        // wxActivity is assigned in init, so the hand-over is skipped until the first load has
        // run.
        if (wxActivity != null) {
            wxActivity.setmAdapter(mAdapter);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_picture;
    }
}
