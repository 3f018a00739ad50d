/*
 * Lists image sets in a RecyclerView, filled by LocalDataSource, which reports back through
 * onImagesLoaded. A loading view stays visible until that callback, which then shows either an
 * empty layout or the sets. Tapping a set opens ImageActivity and posts that set's FileInfo list
 * as a sticky ImageEvent for the new activity to pick up. onDestroy releases the data source and
 * destroys loader 0.
 */
package com.dravetix.seven_z.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.seven_z.R;
import com.dravetix.seven_z.adapter.ImageSetAdapter;
import com.dravetix.seven_z.base.BaseActivity;
import com.dravetix.seven_z.callback.OnImagesLoadedListener;
import com.dravetix.seven_z.event.ImageEvent;
import com.dravetix.seven_z.fileHelper.FileInfo;
import com.dravetix.seven_z.fileHelper.ImageSet;
import com.dravetix.seven_z.fileHelper.LocalDataSource;
import com.dravetix.seven_z.weight.SimpleToolbar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ImageSetActivity extends BaseActivity implements OnImagesLoadedListener, BaseQuickAdapter.OnItemClickListener {

    RecyclerView rv;
    SimpleToolbar toolbar;
    private View loadingView;

    public static void gotoImageSet(Context context) {
        context.startActivity(new Intent(context, ImageSetActivity.class));
    }

    private LocalDataSource mLocalDataSource;
    private ImageSetAdapter madapter;

    @Override
    public int getLayoutID() {
        return R.layout.activity_image_set;
    }

    @Override
    public void init() {
        // The ad itself is added in onResume, each time the activity returns to the foreground.
        adControl = new ADControl();

        toolbar = (SimpleToolbar) findViewById(R.id.toolBar);
        rv = (RecyclerView) findViewById(R.id.rv);
        loadingView = findViewById(R.id.loadingView);

        setupTool();
        setupRV();
        loadingView.setVisibility(View.VISIBLE);


        mLocalDataSource = new LocalDataSource(this);
        // This activity is the listener, so the result arrives in onImagesLoaded.
        mLocalDataSource.provideMediaItems(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout),this);
    }

    private void setupRV() {
        rv.setLayoutManager(new LinearLayoutManager(this));
        madapter = new ImageSetAdapter();
        rv.setAdapter(madapter);

        madapter.setOnItemClickListener(this);
        // The RecyclerView is bound to the adapter so that setEmptyView with a layout id in
        // onImagesLoaded can inflate it.
        madapter.bindToRecyclerView(rv);

    }

    private void setupTool() {
        toolbar.setMainTitle("图片");
        toolbar.setBackClickListener(this);
        setSupportActionBar(toolbar);

    }

    @Override
    protected void onDestroy() {
        if (mLocalDataSource != null) {
            mLocalDataSource.release();
        }
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        // Only the toolbar back button registers this activity as its click listener here, so any
        // click reaching this method finishes.
        finish();
    }

    @Override
    public void onImagesLoaded(final List<ImageSet> imageSets) {

        // The load can finish after the user has left; the callback then does nothing rather than
        // update views of a dead activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The callback thread is not guaranteed to be the main thread, so the view work is posted
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
                if (imageSets == null || imageSets.isEmpty()) {
                    madapter.setEmptyView(R.layout.no_file);
                } else {
                    // Example: if two sets come back, the loading view is hidden and the list
                    // shows those two rows, replacing any earlier data.
                    madapter.replaceData(imageSets);
                }
            }
        });

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The position indexes the adapter's own data, the same list replaced in onImagesLoaded.
        List<FileInfo> data = madapter.getData().get(position).imageItems;
        startActivity(new Intent(this, ImageActivity.class));
        // Sticky posting keeps the latest ImageEvent, so ImageActivity still receives it when it
        // registers after this call returns.
        EventBus.getDefault().postSticky(new ImageEvent(data));
    }

}
