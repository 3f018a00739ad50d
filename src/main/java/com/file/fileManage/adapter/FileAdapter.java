/*
 * Binds a sectioned file browser list in which header rows show a title and item rows show either
 * a directory or a file. Directory rows show a folder icon and an item count; file rows show a
 * size and an icon chosen by category. Three flags shape every item row: isEdit shows selection
 * marks, isHideFileNum hides the directory count, and isHideDirView hides the folder part. Only
 * setEdit refreshes the list itself; the other two setters affect rows bound afterwards.
 */
package com.file.fileManage.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.video.utils.TimeUtil;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.file.fileManage.fileHelper.FileCategoryHelper;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileUtil;
import com.dravetix.rar.R;

import java.util.List;

public class FileAdapter extends BaseSectionQuickAdapter<FileInfoSection, BaseViewHolder> {

    private boolean isEdit;
    private boolean isHideFileNum;//是否隐藏文件个数显示


    /**
     * When true, dirView is hidden on every row, directories included, after the per-type branch
     * has run.
     */
    private boolean isHideDirView;

    public FileAdapter(List data) {
        super(R.layout.item_rv_file, R.layout.item_date_header, data);
    }


    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }

    public void hideFileNum(boolean isHideFileNum) {
        // No refresh is requested here, so set this before data is shown or follow it with a
        // notify call.
        this.isHideFileNum = isHideFileNum;
    }

    public void setHideDirView(boolean hideDirView) {
        isHideDirView = hideDirView;
    }

    public boolean isEdit() {
        return isEdit;
    }

    @Override
    public void convertHead(BaseViewHolder holder, FileInfoSection fileInfo) {
        holder.setText(R.id.tvHeader, fileInfo.header);
        // Headers in this list never show the separator.
        holder.getView(R.id.seperator).setVisibility(View.GONE);
    }

    @Override
    public void convert(BaseViewHolder helper, FileInfoSection item) {
        FileInfo fileInfo = item.t;
        helper.setText(R.id.tvFileName, fileInfo.getFileName());
        View dirView = helper.getView(R.id.dirView);
        TextView tvFileSize = (TextView) helper.getView(R.id.tvFileSize);
        View tvLineOne = helper.getView(R.id.tv_line_one);
        View tvLineTwo = helper.getView(R.id.tv_line_two);
        TextView tvFileNum = (TextView) helper.getView(R.id.tvFileNum);
        TextView tvFileTime = (TextView) helper.getView(R.id.tvFileTime);
        ImageView imgFile = (ImageView) helper.getView(R.id.imgFile);
        // Each branch sets all of the row's views because holders are recycled between directory
        // and file rows. Leaving one out would show stale parts from the previous item.
        if (fileInfo.isDir()) {
            dirView.setVisibility(View.VISIBLE);
            tvFileSize.setVisibility(View.GONE);
            tvLineOne.setVisibility(View.GONE);
            // The count gets the suffix 项, so a count of 12 shows as 12项.
            tvFileNum.setText(fileInfo.getCount() + "项");
            tvFileNum.setVisibility(View.VISIBLE);
            tvLineTwo.setVisibility(View.VISIBLE);
            imgFile.setImageResource(R.mipmap.file_file);
            // This runs after the VISIBLE settings above so that it takes priority for this row.
            if (isHideFileNum) {
                tvFileNum.setVisibility(View.GONE);
                tvLineTwo.setVisibility(View.GONE);
            }

        } else {
            dirView.setVisibility(View.GONE);
            tvFileSize.setVisibility(View.VISIBLE);
            tvLineOne.setVisibility(View.VISIBLE);
            tvFileNum.setVisibility(View.GONE);
            tvLineTwo.setVisibility(View.GONE);
            tvFileSize.setText(FileUtil.convertStorage(fileInfo.getFileSize()));
            setIcon(fileInfo.getFilePath(), imgFile);
        }
        tvFileTime.setText(TimeUtil.getTime("yyyy/MM/dd", fileInfo.getModifiedDate()));
        ImageView imgChecked = (ImageView) helper.getView(R.id.imgChecked);
        // This is checked after both branches so that it overrides the VISIBLE set for
        // directories.
        if (isHideDirView) {
            dirView.setVisibility(View.GONE);
        }
        if (isEdit) {
            imgChecked.setVisibility(View.VISIBLE);
            imgChecked.setImageResource(fileInfo.isSelected() ? R.mipmap.checked : R.mipmap.unchecked);
        } else {
            imgChecked.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same mapping as CateSectionAdapter: Glide loads the file itself for pictures and
     * videos, other listed categories use fixed icons, and unmatched ones use the unknown icon.
     */
    private void setIcon(String filePath, ImageView img) {
        switch (FileCategoryHelper.getFileCategory(filePath)) {
            case Zip:
                img.setImageResource(R.mipmap.zip_file);
                break;
            case Doc:
                img.setImageResource(R.mipmap.doc_file);
                break;
            case Video:
            case Picture:
                Glide.with(img.getContext()).load(filePath).into(img);
                break;
            case Pdf:
                img.setImageResource(R.mipmap.pdf_file);
                break;
            case Music:
                img.setImageResource(R.mipmap.music_file);
                break;
            case Ppt:
                img.setImageResource(R.mipmap.ppt_file);
                break;
            case Txt:
                img.setImageResource(R.mipmap.txt_file);
                break;
            case Xls:
                img.setImageResource(R.mipmap.exl_file);
                break;
            case Apk:
                img.setImageResource(R.mipmap.apk_file);
                break;
            case Epub:
                img.setImageResource(R.mipmap.epub_icon);
                break;
            case Html:
                img.setImageResource(R.mipmap.html_icon);
                break;
            default:
                img.setImageResource(R.mipmap.unknow_file);
                break;
        }
    }

}
