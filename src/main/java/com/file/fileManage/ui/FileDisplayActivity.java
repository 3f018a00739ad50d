/*
 * Shows one local file or web page named by the "path" extra, trying viewers in turn. Text and
 * HTML go to the X5 WebView; any other type goes first to FileReaderView. If that reports failure,
 * the TBS reader starts inside frameContent, after loading its engine asynchronously when needed.
 * When the engine or the reader reports a non-zero result, the file is handed to the system
 * through IntentBuilder and the screen closes. show() is the entry point that puts the path into
 * the intent.
 */
package com.file.fileManage.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import android.support.v7.app.AppCompatActivity;

import com.fanneng.android.web.file.FileReaderView;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.tbs.reader.ITbsReaderCallback;
import com.tencent.tbs.reader.TbsFileInterfaceImpl;
import com.dravetix.rar.R;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.fileHelper.IntentBuilder;
import com.file.fileManage.weight.SimpleToolbar;

/**
 * 文件展示页面，包括txt，doc等
 */
public class FileDisplayActivity extends AppCompatActivity implements View.OnClickListener {

    private FileReaderView mDocumentReaderView;
    private SimpleToolbar toolBar;
    private FrameLayout frameContent;
    private WebView smttWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_display);

        init();
    }

    public void init() {
        mDocumentReaderView = findViewById(R.id.documentReaderView);
        toolBar = findViewById(R.id.toolBar);
        toolBar.setBackClickListener(this);
        // The same extra is read again in initWebView, and its file name becomes the toolbar
        // title.
        final String filePath = getIntent().getStringExtra("path");
        String fileName = FileUtil.getNameFromFilepath(filePath);
        toolBar.setMainTitle(fileName);
        frameContent = (FrameLayout) findViewById(R.id.frameContent);
        smttWebView = (WebView) findViewById(R.id.smttWebView);
        // An empty or missing path leaves nothing to show, so the screen finishes at once.
        if (!TextUtils.isEmpty(filePath)) {
            // All three viewers start hidden, so only the one chosen below becomes visible.
            frameContent.setVisibility(View.GONE);
            mDocumentReaderView.setVisibility(View.GONE);
            smttWebView.setVisibility(View.GONE);
            // The extension is compared ignoring case, so "a.TXT" and "b.Html" both open in the
            // WebView; every other extension, including none, goes to FileReaderView.
            if ("txt".equalsIgnoreCase(getFileType(filePath)) || "html".equalsIgnoreCase(getFileType(filePath))) {
                smttWebView.setVisibility(View.VISIBLE);
                initWebView();
            } else {
                mDocumentReaderView.setVisibility(View.VISIBLE);
                // Only a failed open changes anything: the reader view is hidden, frameContent is
                // shown, and the TBS reader takes over the same path.
                mDocumentReaderView.show(filePath, new FileReaderView.OnOpenListener() {
                    @Override
                    public void open(boolean success) {
                        if (!success) {
                            /**
                             * fileReaderView 打开失败 使用腾讯X5，不支持的文件使用系统打开
                             */
                            mDocumentReaderView.setVisibility(View.GONE);
                            frameContent.setVisibility(View.VISIBLE);
                            initTbsReader(filePath);
                        }
                    }
                });
            }

        } else {
            finish();
        }
    }

    protected void initWebView() {
        WebSettings webSettings = smttWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        // Pages loaded from file URLs get no access to other files or origins, though the WebView
        // itself may load local files.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);

        String url = getIntent().getStringExtra("path");
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("http://") || url.startsWith("https://")) {

            } else {
                url = "file://" + url;
            }
            smttWebView.loadUrl(url);
        }
    }

    /**
     * Opens the file in the TBS reader, loading its engine first when needed; the engine callback
     * then continues with the same path.
     */
    private void initTbsReader(final String filePath) {
        /**
         *  通过该回调可以得到当前X5内核的加载状态
         */
        ITbsReaderCallback mCallBack = new ITbsReaderCallback() {
            @Override
            public void onCallBackAction(Integer integer, Object o, Object o1) {
                // Only callback action 7002 is handled, and its first argument is taken as an
                // Integer result: 0 opens the reader, and any other value falls back to the system
                // viewer.
                if (7002 == integer) {
                    int ret = (Integer) o;
                    Log.e("11111", "ITbsReaderCallback ret = " + ret);
                    if (ret == 0) {//如果不为0则插件不可用，使用系统打开
                        loadedOpenReaderView(filePath);

                    } else {
                        openFailProcess(filePath);
                    }
                }
            }

        };

        // With the engine already loaded, the reader opens at once without waiting for a callback.
        if (!TbsFileInterfaceImpl.isEngineLoaded()) {
            Log.e("11111", "isEngineLoaded = false");
            TbsFileInterfaceImpl.initEngineAsync(this, mCallBack);
        } else {
            loadedOpenReaderView(filePath);
        }
    }

    /**
     * Passes the path, its extension from getFileType and a temp folder to the TBS reader, which
     * draws into frameContent.
     */
    private void loadedOpenReaderView(String filePath) {
        Bundle bundle = new Bundle();
        bundle.putString("filePath", filePath);
        bundle.putString("fileExt", getFileType(filePath));
        bundle.putString("tempPath", Environment.getExternalStorageDirectory() + "/TbsReaderTemp");//临时目录

        TbsFileInterfaceImpl.getInstance().openFileReader(this, bundle, new ITbsReaderCallback() {
            @Override
            public void onCallBackAction(Integer integer, Object o, Object o1) {
                // A result of 0 needs no action, because the reader is already showing the file.
                if (7002 == integer) {
                    int ret = (Integer) o;
                    Log.e("11111", "TbsFileInterfaceImpl ret = " + ret);

                    if (ret != 0) {//如果不为0则说明该文件系统的内核解码器无法打开，
                        /**
                         *  打开失败，使用系统打开
                         */
                        openFailProcess(filePath);
                    }
                }
            }

        }, frameContent);
    }

    // 系统打开
    private void openFailProcess(String filePath) {
        // Finishing right after the hand-off keeps this screen from staying open with no viewer
        // visible.
        IntentBuilder.viewFile(this, filePath);
        this.finish();
    }

    /**
     * Returns the text after the last dot, trimmed, so "/docs/Report.PDF" gives "PDF"; a null or
     * empty path and a path with no dot give "".
     */
    private String getFileType(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        int dotPosition = path.lastIndexOf('.');
        if (dotPosition <= -1) {
            return "";
        }

        return path.substring(dotPosition + 1)
                .trim();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // One try covers all three steps, so an exception in one is printed and the later steps
        // are skipped.
        try {
            if (mDocumentReaderView != null) {
                mDocumentReaderView.stop();
            }
            smttWebView.destroy();
            TbsFileInterfaceImpl.getInstance().closeFileReader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts this screen for the given path, stored as the "path" extra that init and initWebView
     * read.
     */
    public static void show(Context context, String path) {
        Intent intent = new Intent(context, FileDisplayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("path", path);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int viewID = v.getId();
        // Only the toolbar back button is handled here; this activity is the listener set on it in
        // init.
        if (viewID == R.id.btnBack) {
            finish();
        }
    }
}
