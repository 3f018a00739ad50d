/*
 * Shows one image file full screen. show() passes its path as "imgPath", init loads it with Glide
 * into a zoomable PhotoView, and tapping the photo closes the screen.
 */
package com.file.fileManage.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.bumptech.glide.Glide;
import com.file.fileManage.base.BaseActivity;
import com.dravetix.rar.R;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoVIewActivity extends BaseActivity{
    PhotoView photoView;
    @Override
    public void init() {
        photoView=(PhotoView) findViewById(R.id.photo_view);
        // Glide loads the file off the UI thread and sets the image into photoView when it is
        // ready.
        Glide.with(this).load(new File(getIntent().getStringExtra("imgPath"))).into(photoView);
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float v, float v1) {
                finish();
            }
        });
    }
    @Override
    public int getLayoutID() {
        return R.layout.activity_photo_view;
    }
    public static void show(Context context,String path){
        Intent intent=new Intent(context,PhotoVIewActivity.class);
        intent.putExtra("imgPath",path);
        context.startActivity(intent);
    }
}
