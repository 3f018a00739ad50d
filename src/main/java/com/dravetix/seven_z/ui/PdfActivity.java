/*
 * Displays a PDF file whose path arrives in the "path" extra. init loads that file into the
 * PDFView and sets the toolbar title to the file's name, and showPDF builds the intent that
 * carries the path.
 */
package com.dravetix.seven_z.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.fileHelper.FileUtil;
import com.dravetix.seven_z.weight.SimpleToolbar;

import java.io.File;

public class PdfActivity extends BaseActivity {
    private SimpleToolbar toolBar;
    PDFView pdfView;

    @Override
    public int getLayoutID() {
        return R.layout.activity_pdf;
    }

    @Override
    public void init() {
        adControl = new ADControl();
        pdfView = findViewById(R.id.pdfView);
        // showPDF stores the path with putSerializable, but getStringExtra reads it back because
        // the value is a String.
        pdfView.fromFile(new File(getIntent().getStringExtra("path")))
                .load();

        toolBar = findViewById(R.id.toolBar);
        toolBar.setBackClickListener(this);
        toolBar.setMainTitle( FileUtil.getNameFromFilepath(getIntent().getStringExtra("path")));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The ad is re-added on every resume.
        adControl.addAd(findViewById(R.id.adLinearLayout), this);
    }

    /**
     * Puts the path into a Bundle and starts the viewer from the given context. Unlike
     * PhotoVIewActivity.show, it adds no FLAG_ACTIVITY_NEW_TASK.
     */
    public static void showPDF(Context context, String path){
        Intent intent = new Intent(context, PdfActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("path", path);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled, and it closes the viewer.
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
        }
    }
}
