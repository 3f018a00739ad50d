/*
 * Binds search results into rows of item_rv_file for a BaseQuickAdapter list. A directory row
 * shows its child count and a fixed folder icon. A file row shows its size, formatted by FileUtil,
 * and an icon chosen by setIcon from the category that FileCategoryHelper derives from the path.
 */
package com.file.fileManage.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.file.fileManage.fileHelper.FileCategoryHelper;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileUtil;
import com.dravetix.rar.R;

public class SearchFileAdapter extends BaseQuickAdapter<FileInfo, BaseViewHolder> {
    public SearchFileAdapter() {
        super(R.layout.item_rv_file);
    }

    /**
     * Every view's visibility is set on both branches because rows are recycled; if one call were
     * dropped, a row could keep the state of the item it last showed. The directory branch returns
     * early so the file-only size and icon steps never run for it.
     */
    @Override
    public void convert(final BaseViewHolder helper, final FileInfo item) {
        helper.setText(R.id.tvFileName, item.getFileName());
        View dirView = helper.getView(R.id.dirView);
        TextView tvFileSize = helper.getView(R.id.tvFileSize);
        TextView tvFileNum = helper.getView(R.id.tvFileNum);
        ImageView imgFile = helper.getView(R.id.imgFile);
        if (item.isDir()){
            dirView.setVisibility(View.VISIBLE);
            tvFileSize.setVisibility(View.GONE);
            tvFileNum.setVisibility(View.VISIBLE);
            helper.getView(R.id.tv_line_two).setVisibility(View.VISIBLE);
            // Appending "" turns the int count into a String. An int passed to TextView.setText
            // would be read as a string resource id instead.
            tvFileNum.setText(item.getCount() + "");
            imgFile.setImageResource(R.mipmap.file_file);
            return;
        }
        //文件
        tvFileNum.setVisibility(View.GONE);
        helper.getView(R.id.tv_line_two).setVisibility(View.GONE);
        dirView.setVisibility(View.GONE);
        tvFileSize.setVisibility(View.VISIBLE);
        // getFileSize goes through FileUtil.convertStorage, which turns the raw size into the
        // display text.
        tvFileSize.setText(FileUtil.convertStorage(item.getFileSize()));
        setIcon(item.getFilePath(), imgFile);
    }

    /**
     * Maps the file's category to a fixed mipmap icon. Video and Picture share one case that loads
     * the file itself as a thumbnail, and any category not listed falls back to unknow_file.
     */
    private void setIcon(String path, ImageView iconImageView) {
        switch (FileCategoryHelper.getFileCategory(path)) {
            case Apk:
                iconImageView.setImageResource(R.mipmap.apk_file);
                break;
            case Doc:
                iconImageView.setImageResource(R.mipmap.doc_file);
                break;
            case Zip:
                iconImageView.setImageResource(R.mipmap.zip_file);
                break;
            case Music:
                iconImageView.setImageResource(R.mipmap.music_file);
                break;
            case Video:
            case Picture:
                // Glide loads the image asynchronously and sets it on the view once decoded, so
                // the row binds without waiting for the thumbnail.
                Glide.with(iconImageView.getContext()).load(path).into(iconImageView);
                break;
            case Xls:
                iconImageView.setImageResource(R.mipmap.exl_file);
                break;
            case Ppt:
                iconImageView.setImageResource(R.mipmap.ppt_file);
                break;
            case Pdf:
                iconImageView.setImageResource(R.mipmap.pdf_file);
                break;
            case Txt:
                iconImageView.setImageResource(R.mipmap.txt_file);
                break;
            case Epub:
                iconImageView.setImageResource(R.mipmap.epub_icon);
                break;
            case Html:
                iconImageView.setImageResource(R.mipmap.html_icon);
                break;
            default:
                iconImageView.setImageResource(R.mipmap.unknow_file);
                break;
        }


    }
}
