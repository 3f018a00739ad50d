/*
 * Sectioned adapter that shows media files under date headers. Header rows get only the header
 * text, and item rows get the name, a duration formatted by ms2Hms, and the size. The type given
 * at construction picks the icon: music gets a fixed icon, and video loads a Glide thumbnail from
 * the file and reveals imageView4. The isEdit flag controls whether each row shows a check mark
 * reflecting its item's selection.
 */
package com.file.fileManage.adapter;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.utils.DateTimeUtils;
import com.dravetix.rar.R;

import java.io.File;
import java.util.List;

public class VideoAdapter extends BaseSectionQuickAdapter<FileInfoSection, BaseViewHolder> {
    private boolean isEdit;
    private String type;

    /**
     * notifyDataSetChanged rebinds every visible row, so all check marks appear or hide together
     * when edit mode changes.
     */
    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }

    public boolean isEdit() {
        return isEdit;
    }

    /**
     * @param data 分组后的文件列表
     * @param type "music" 或 "video"
     */
    public VideoAdapter(List<FileInfoSection> data, String type) {
        // The first layout inflates item rows and the second inflates date header rows.
        super(R.layout.item_video, R.layout.item_date_header, data);
        this.type = type;
    }

    @Override
    public void convertHead(BaseViewHolder helper, FileInfoSection item) {
        helper.setText(R.id.tvHeader, item.header);
    }

    @Override
    public void convert(BaseViewHolder helper, FileInfoSection item) {
        helper.setText(R.id.tvFileName, item.t.getFileName())
                .setText(R.id.tvTime, DateTimeUtils.ms2Hms(item.t.getDuration()))
                .setText(R.id.tvFileSize, FileUtil.convertStorage(item.t.getFileSize()));
        ImageView iconImageView = helper.getView(R.id.imageView3);
        ImageView imgCheck = helper.getView(R.id.imgCheck);
        // type is compared ignoring case. For any value other than "music" or "video", neither
        // branch runs, so the icon keeps whatever the layout or a recycled row left.
        if ("music".equalsIgnoreCase(type)){
            iconImageView.setImageResource(R.mipmap.music_icon);
        } else if ("video".equalsIgnoreCase(type)){
            Glide.with(iconImageView.getContext()).load(Uri.fromFile(new File(item.t.getFilePath()))).into(iconImageView);
            helper.getView(R.id.imageView4).setVisibility(View.VISIBLE);
        }
        if (isEdit) {
            imgCheck.setVisibility(View.VISIBLE);
            // The icon comes from item.t.isSelected(), so selection lives in the FileInfo objects
            // rather than in the adapter.
            imgCheck.setImageResource(item.t.isSelected() ? R.mipmap.checked : R.mipmap.unchecked);
        } else {
            imgCheck.setVisibility(View.GONE);
        }
    }
}
