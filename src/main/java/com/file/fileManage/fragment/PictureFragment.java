/*
 * Shows picture sections in a four-column grid, loaded once from the hosting PictureActivity.
 * startDo binds the views and marks the fragment prepared, and lazyLoad runs init only when the
 * fragment is both prepared and visible. init builds the adapter over fileInfoSections, shows a
 * loading view and starts initData, which gathers sections on an io thread and hands them to the
 * main thread for display. Each later time the fragment becomes visible it passes its adapter back
 * to the activity, so the activity holds the adapter of the tab shown last.
 */
package com.file.fileManage.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.file.fileManage.adapter.PictureAdapter;
import com.file.fileManage.base.BaseFragment;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.ui.PictureActivity;
import com.dravetix.rar.R;

import butterknife.BindView;
import butterknife.ButterKnife;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class PictureFragment extends BaseFragment {

    private final String LOG_TAG = "PictureFragment";

    public List<FileInfoSection> fileInfoSections = new ArrayList<>();

    @BindView(R.id.rv)
    RecyclerView rv;

    public PictureActivity activity;

    public PictureAdapter mAdapter;

    /**
     * The type goes into the arguments bundle so it survives fragment re-creation; initData reads
     * it back, where 1 selects getAllPicSections and 2 selects getAlbumPicSections.
     */
    public static PictureFragment newInstance(int type) {
        PictureFragment fragment = new PictureFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void startDo() {
        ButterKnife.bind(this, rootView);
        isPrepared = true;
        lazyLoad();
    }

    @Override
    public void lazyLoad() {
        // Both flags must hold: isPrepared means the views are bound, and isVisible means the tab
        // can be seen. Clearing isPrepared afterwards makes later calls skip init, so the data
        // loads only once.
        if (isPrepared && isVisible) {
            init();
            isPrepared = false;
        }
    }

    @SuppressLint("CheckResult")
    private void init() {
        activity = (PictureActivity) getActivity();
        rv.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        rv.setAdapter(mAdapter = new PictureAdapter(fileInfoSections));
        mAdapter.bindToRecyclerView(rv);
        // The loading layout stays shown until onNext swaps in the data or the "no file" view,
        // which a failed load also shows.
        mAdapter.setEmptyView(R.layout.loading);

        // A missing type falls back to 0, which matches neither branch in initData, so the list
        // stays empty and onNext shows the no-file view.
        initData(getArguments().getInt("type", 0));
    }

    private void initData(int type) {
        final List<FileInfoSection> loaded = new ArrayList<>();
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
                // This runs on an io thread and fills a list of its own; fileInfoSections, the
                // list the adapter was built over, takes it on the main thread in onNext.
                if (type == 1) {
                    loaded.addAll(activity.getAllPicSections());
                } else if (type == 2) {
                    loaded.addAll(activity.getAlbumPicSections());
                }
                // The single item only signals that loading finished; its value is never read.
                emitter.onNext(1);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    Disposable d;

                    @Override
                    public void onSubscribe(Disposable d) {
                        this.d = d;
                    }

                    @Override
                    public void onNext(Integer integer) {
                        if (!isVisible()) {
                            d.dispose();
                        }
                        fileInfoSections.addAll(loaded);
                        if (fileInfoSections.isEmpty()) {
                            mAdapter.setEmptyView(R.layout.no_file);
                        }
                        // replaceData refreshes the adapter with the merged list, and only after
                        // that is the adapter handed to the activity, so the activity first
                        // receives it holding the loaded sections.
                        mAdapter.replaceData(fileInfoSections);
                        activity.setmAdapter(mAdapter);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mAdapter.setEmptyView(R.layout.no_file);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // activity is assigned in init, so it stays null until the first load has started, and the
        // check skips the hand-over for a fragment shown before it was initialised.
        if (activity != null) {
            activity.setmAdapter(mAdapter);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_picture;
    }
}
