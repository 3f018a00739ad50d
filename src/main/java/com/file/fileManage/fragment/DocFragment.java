/*
 * Builds its list lazily: startDo marks the view ready, and lazyLoad runs init only once the page
 * is also visible, then clears the flag so init runs once. init reads its category argument,
 * copies the matching grouped sections from DocumentActivity into its adapter, and registers that
 * adapter with the activity. onVisible registers it again each time the page returns, so the
 * activity's edit menu acts on the page being shown.
 */
package com.file.fileManage.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.file.fileManage.adapter.CateSectionAdapter;
import com.file.fileManage.base.BaseFragment;
import com.file.fileManage.fileHelper.FileCategoryHelper.FileCategory;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.ui.DocumentActivity;
import com.dravetix.rar.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of DocumentActivity, filled once from the activity's lists when the page first becomes
 * visible.
 */
public class DocFragment extends BaseFragment {

    /**
     * Shared with the adapter, which gets it at construction; it starts empty, so the loading view
     * shows until the data is added.
     */
    private List<FileInfoSection> fileInfoSections = new ArrayList<>(0);

    RecyclerView rv;

    /**
     * Set only in init; it stays null until the page has loaded once, which onVisible checks.
     */
    private DocumentActivity docActivity;

    private CateSectionAdapter mAdapter;

    /**
     * Category 0 lists all documents, otherwise FileCategory Doc, Xls, Txt, Ppt or Pdf by getValue().
     */
    public static DocFragment newInstance(int category) {
        DocFragment fragment = new DocFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("category", category);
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
        if (isPrepared && isVisible) {
            init();
            // Cleared after init, so later visibility changes neither reload the page nor append
            // the sections a second time.
            isPrepared = false;
        }
    }

    private void init() {
        rv = rootView.findViewById(R.id.rv);
        // The cast requires the host to be a DocumentActivity; any other host throws
        // ClassCastException here.
        docActivity = (DocumentActivity) getActivity();
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(mAdapter = new CateSectionAdapter(fileInfoSections));
        mAdapter.bindToRecyclerView(rv);
        mAdapter.setEmptyView(R.layout.loading, rv);

        // DocumentActivity builds its tabs only after its lists are loaded, so they are read here.
        int category = getArguments().getInt("category");
        // An unknown category adds nothing and ends up on the no_file view.
        if (category == 0) {
            fileInfoSections.addAll(docActivity.getAllDocs());
        } else if (category == FileCategory.Doc.getValue()) {
            fileInfoSections.addAll(docActivity.getDocs());
        } else if (category == FileCategory.Xls.getValue()) {
            fileInfoSections.addAll(docActivity.getExcels());
        } else if (category == FileCategory.Txt.getValue()) {
            fileInfoSections.addAll(docActivity.getTxts());
        } else if (category == FileCategory.Ppt.getValue()) {
            fileInfoSections.addAll(docActivity.getPpts());
        } else if (category == FileCategory.Pdf.getValue()) {
            fileInfoSections.addAll(docActivity.getPdfs());
        }

        // The loading view is swapped for no_file only when nothing matched.
        if (fileInfoSections.isEmpty()) {
            mAdapter.setEmptyView(R.layout.no_file, rv);
        }
        mAdapter.replaceData(fileInfoSections);
        // The activity keeps the adapter of whichever page registered last.
        docActivity.setmAdapter(mAdapter);
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Before init has run there is no adapter to register.
        if (docActivity != null) {
            docActivity.setmAdapter(mAdapter);
        }
    }

    @Override
    public int getLayoutRes() {
        // This layout must contain R.id.rv, which init looks up.
        return R.layout.fragment_picture;
    }
}
