/*
 * Shows one image file, whose path comes from the "imgPath" extra, in a LargeImageView that
 * decodes it from the file. Tapping the image closes the screen. An empty path shows a toast and
 * finishes right away.
 */
package com.dravetix.seven_z.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.shizhefei.view.largeimage.LargeImageView;
import com.shizhefei.view.largeimage.factory.FileBitmapDecoderFactory;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.base.BaseApplication;

import java.io.File;

public class PhotoVIewActivity extends BaseActivity {

    @Override
    public int getLayoutID() {
        return R.layout.activity_photo_view;
    }


    @Override
    public void init() {
        adControl = new ADControl();
        LargeImageView photoView = findViewById(R.id.photo_view);
        photoView.setEnabled(true);
        // A null intent yields "", so a missing and an empty path both take the toast-and-finish
        // branch.
        String filePath = getIntent() != null ? getIntent().getStringExtra("imgPath") : "";
        if (!TextUtils.isEmpty(filePath)) {

            photoView.setImage(new FileBitmapDecoderFactory(new File(filePath)));
            photoView.setOnClickListener(v -> finish());
        } else {
            Toast.makeText(this, "图片路径为空", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * A null context falls back to the application context. Any context that isn't an Activity
     * gets FLAG_ACTIVITY_NEW_TASK, because Android requires that flag to start an activity from
     * outside one.
     */
    public static void show(Context context, String imgPath) {
        Intent intent = new Intent(context, PhotoVIewActivity.class);
        intent.putExtra("imgPath", imgPath);
        if (context == null) {
            context = BaseApplication.appContext;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad is added on each resume.
        adControl.addAd(findViewById(R.id.adLinearLayout), this);

    }
}
