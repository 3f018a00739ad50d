/*
 * Lists image albums, one row per ImageSet, showing its name, its image count with the suffix 张, a
 * cover image and the total size from FileUtils.calcFileSize.
 */
package com.file.fileManage.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.file.fileManage.fileHelper.ImageSet;
import com.file.fileManage.utils.FileUtils;
import com.dravetix.rar.R;

public class ImageSetAdapter extends BaseQuickAdapter<ImageSet, BaseViewHolder> {

    public ImageSetAdapter() {
        super(R.layout.item_rv_image_set);
    }

    @Override
    public void convert(BaseViewHolder helper, ImageSet item) {
        helper.setText(R.id.tvFileName, item.name).setText(R.id.tvFileNum, item.imageItems.size() + "张");
        ImageView img = (ImageView) helper.getView(R.id.image);
        // The first image is used as the cover, so an ImageSet with no images throws an exception
        // here.
        Glide.with(img.getContext()).load(item.imageItems.get(0).getFilePath()).into(img);
        helper.setText(R.id.tv_file_size, FileUtils.calcFileSize(item.imageItems));
    }
}
