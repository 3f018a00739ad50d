/*
 * Shows picture thumbnails in dated sections, with header rows from item_date_header and image
 * cells from item_picture. A shared edit flag controls the selection mark on each cell, and
 * setEdit rebinds every row.
 */
package com.file.fileManage.adapter;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.dravetix.rar.R;

import java.util.List;

public class PictureAdapter extends BaseSectionQuickAdapter<FileInfoSection, BaseViewHolder> {

    private boolean isEdit;

    public PictureAdapter(List data) {
        super(R.layout.item_picture, R.layout.item_date_header, data);
    }


    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }

    public boolean isEdit() {
        return isEdit;
    }


    @Override
    public void convertHead(BaseViewHolder holder, FileInfoSection fileInfo) {
        holder.setText(R.id.tvHeader, fileInfo.header);
        // Headers here never show the separator.
        holder.getView(R.id.seperator).setVisibility(View.GONE);
    }

    @Override
    public void convert(BaseViewHolder helper, FileInfoSection item) {
        ImageView img = (ImageView) helper.getView(R.id.image);
        // Glide is told to decode at 96 by 96 pixels, which keeps thumbnails small in memory. The
        // request loads the file path held in the section's t.
        Glide.with(img.getContext()).applyDefaultRequestOptions(new RequestOptions().override(96, 96))
                .load(item.t.getFilePath()).into(img);
        ImageView imgChecked = (ImageView) helper.getView(R.id.imgChecked);
        // Both branches set visibility because cells are recycled, and a reused cell would
        // otherwise keep its old mark.
        if (isEdit) {
            imgChecked.setVisibility(View.VISIBLE);
            imgChecked.setImageResource(item.t.isSelected() ? R.mipmap.checked : R.mipmap.unchecked);
        } else {
            imgChecked.setVisibility(View.GONE);
        }
    }
}
