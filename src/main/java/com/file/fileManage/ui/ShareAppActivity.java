/*
 * Shows the activity_share layout and looks up its toolbar; nothing else is set up here.
 */
package com.file.fileManage.ui;

import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.weight.SimpleToolbar;
import com.dravetix.rar.R;

public class ShareAppActivity extends BaseActivity {
    private SimpleToolbar toolBar;

    @Override
    public void init() {
        toolBar = findViewById(R.id.toolBar);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_share;
    }
}
