/*
 * Displays images delivered by a sticky EventBus ImageEvent as a grouped list, with an edit mode
 * kept in FileViewInteractionHub. init builds the adapter and hub before registering with
 * EventBus, and the event handler then fills the list. onResume drops the last-clicked item if its
 * file has vanished, and a FinishActivityMessageEvent closes the screen.
 */
package com.file.fileManage.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.file.fileManage.adapter.CateSectionAdapter;
import com.file.fileManage.base.BaseActivity;
import com.file.fileManage.callback.OnMenuClickedListener;
import com.file.fileManage.event.ImageEvent;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileViewInteractionHub;
import com.file.fileManage.utils.CompressMessageEvent;
import com.file.fileManage.utils.PictureUtils;
import com.file.fileManage.weight.SimpleToolbar;
import com.yingyongduoduo.ad.ADControl;
import com.dravetix.rar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImageActivity extends BaseActivity implements OnMenuClickedListener {
    View rootView;
    RecyclerView rv;
    SimpleToolbar toolbar;
    private CateSectionAdapter mAdapter;
   /**
    * Sections shown by mAdapter: the event handler appends to it and onResume may remove from it.
    */
   private List<FileInfoSection> fileInfoList = new ArrayList();

    private FileViewInteractionHub fileViewInteractionHub;

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onImageEvent(ImageEvent imageEvent){
        // Removed so the same image set is not delivered again to a later registration.
        EventBus.getDefault().removeStickyEvent(imageEvent);
        fileInfoList.addAll(PictureUtils.pickGroup(imageEvent.getFileInfoList()));
        mAdapter.replaceData(fileInfoList);
    }

    @Override
    public View getViewById(int id) {
        // Searches within rootView, so init must assign rootView before anything calls this.
        return rootView.findViewById(id);
    }

    @Override
    public int getLayoutID() {
        return R.layout.activity_music;
    }

    public void init() {
        adControl = new ADControl();
        rootView=findViewById(R.id.rootView);
        rv= findViewById(R.id.rv);
        toolbar =  findViewById(R.id.toolBar);
        setupTool();

        //设置布局管理器
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(mAdapter = new CateSectionAdapter(fileInfoList));
        mAdapter.bindToRecyclerView(rv);

        fileViewInteractionHub = new FileViewInteractionHub(this, this);
        fileViewInteractionHub.setAdapter(mAdapter);

        // Registered last because EventBus delivers a pending sticky ImageEvent during register,
        // and onImageEvent needs mAdapter to exist.
        EventBus.getDefault().register(this);
    }

    /**
     * 设置Toolbar
     */
    private void setupTool() {
        toolbar.setMainTitle("图片");
        toolbar.setMenuLeft(0, this);
        toolbar.setBackClickListener(this);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            // The left toolbar menu puts both the adapter and the hub into edit mode, which the
            // back key undoes.
            case R.id.imgTitleMenuLeft:
                mAdapter.setEdit(true);
                fileViewInteractionHub.setEditStatus(true);
                break;
        }
    }

    @Override
    public void onDestroy(){
            // Unregisters before super.onDestroy so no further events reach the finishing
            // activity.
            EventBus.getDefault().unregister(this);
            super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            // Back first leaves edit mode and consumes the key; only outside edit mode does it
            // fall through to the default handling.
            case KeyEvent.KEYCODE_BACK: {
                if (!fileViewInteractionHub.isEdit()) {
                    return super.onKeyDown(keyCode, event);
                }
                fileViewInteractionHub.setEditStatus(false);
                return true;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
    /** 删除或重命名后移除已不存在的文件 */
    @Override
    public void onResume() {
        super.onResume();
        // Only the last-clicked row is checked: headers are skipped, and an index outside the
        // list, such as a negative one, is ignored.
        int pos = fileViewInteractionHub.getClickPos();

        if (pos >= 0 && pos < fileInfoList.size()) {
            FileInfoSection fileInfoSection = fileInfoList.get(pos);
            if (!fileInfoSection.isHeader) {
                File file = new File(fileInfoSection.t.getFilePath());
                if (!file.exists()) {
                    fileInfoList.remove(pos);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        adControl.addAd((LinearLayout) findViewById(R.id.adLinearLayout), this);
    }

    @Override
    public void notifyPathChanged(String curDir) {

    }

    /**
     * Not sticky, so this screen finishes only if the event is posted while the activity is
     * registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void processFinishActivityEvent(CompressMessageEvent.FinishActivityMessageEvent event) {
        this.finish();
    }
}
