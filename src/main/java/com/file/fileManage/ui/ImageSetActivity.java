/*
 * Lists image groups in a `RecyclerView` and opens one group's images in `ImageActivity`. `init`
 * asks `LocalDataSource` for the media, passing this activity as the listener. The groups then
 * come back through `onImagesLoaded`, which fills `madapter`. A tap hands the chosen group's
 * `FileInfo` list to `ImageActivity` as a sticky EventBus event rather than through the intent.
 */
package com.file.fileManage.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.file.fileManage.adapter.ImageSetAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.OnImagesLoadedListener;
import com.file.fileManage.event.ImageEvent;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.ImageSet;
import com.file.fileManage.fileHelper.LocalDataSource;
import com.file.fileManage.weight.SimpleToolbar;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ImageSetActivity extends BaseActivity implements OnImagesLoadedListener, BaseQuickAdapter.OnItemClickListener {

    SimpleToolbar toolbar;
    RecyclerView rv;
    private ImageSetAdapter madapter;

    public static void gotoImageSet(Context context) {
        context.startActivity(new Intent(context,ImageSetActivity.class));
    }

    @Override
    public void init() {
        adControl = new ADControl();
        toolbar = findViewById(R.id.toolBar);
        rv = findViewById(R.id.rv);
        setupTool();
        setupRV();
        LocalDataSource localData = new LocalDataSource(this);
        // The results are not returned here; `LocalDataSource` calls back `onImagesLoaded` on this
        // activity.
        localData.provideMediaItems(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad is re-added on every resume, not only once in `init`.
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    private void setupRV() {
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(madapter = new ImageSetAdapter());
        madapter.setOnItemClickListener(this);
        // Binding gives the adapter its `RecyclerView`, which `setEmptyView(int)` in
        // `onImagesLoaded` inflates into.
        madapter.bindToRecyclerView(rv);
    }

    private void setupTool() {
        toolbar.setMainTitle("图片");
        toolbar.setBackClickListener(this);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onClick(View v) {
        // The toolbar back button is the only view given this listener in this class, so any click
        // here closes the screen.
        finish();
    }

    @Override
    public void onImagesLoaded(List<ImageSet> imagesSets) {
        // A null or empty result only sets the empty layout; data already in the adapter is not
        // cleared.
        if(imagesSets!=null&&!imagesSets.isEmpty())
        {
            madapter.replaceData(imagesSets);
        }else {
            madapter.setEmptyView(R.layout.no_file);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        List<FileInfo> fileInfos = madapter.getData().get(position).imageItems;
        startActivity(new Intent(this,ImageActivity.class));
        // The event is posted after `startActivity`; being sticky, it is still delivered when
        // `ImageActivity` subscribes later. That activity receives the latest sticky `ImageEvent`.
        EventBus.getDefault().postSticky(new ImageEvent(fileInfos));
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_image_set;
    }


}
