/*
 * Shows a PDF file in a PDFView, with the file name as the toolbar title and an ad added on every
 * resume. showPDF starts it with the path under "path", and init reads that extra twice: once to
 * load the file and once for the title.
 */
package com.file.fileManage.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.weight.SimpleToolbar;
import com.github.barteksc.pdfviewer.PDFView;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

import java.io.File;

public class PdfActivity extends BaseActivity {
    PDFView pdfView;
    private SimpleToolbar toolBar;
    @Override
    public void init() {
        // Assigned here because onResume uses it.
        adControl=new ADControl();
        pdfView=(PDFView) findViewById(R.id.pdfView);
        pdfView.fromFile(new File(getIntent().getStringExtra("path"))).load();
        toolBar=(SimpleToolbar) findViewById(R.id.toolBar);
        toolBar.setBackClickListener(this);
        toolBar.setMainTitle(FileUtil.getNameFromFilepath(getIntent().getStringExtra("path")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_pdf;
    }
    public  static void showPDF(Context context,String path){
        Intent intent=new Intent(context,PdfActivity.class);
        Bundle bundle=new Bundle();
        // The path goes into the extras as a Serializable String, and getStringExtra in init reads
        // it back under the same key.
        bundle.putSerializable("path",path);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId()==R.id.btnBack){
            finish();
        }
    }
}
