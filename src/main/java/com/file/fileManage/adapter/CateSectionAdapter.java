/*
 * Shows the files of one category in a sectioned list, where header rows carry a section title and
 * item rows show name, size, date and an icon. Rows are bound from FileInfoSection entries: header
 * fills header rows and t holds the file. One edit flag, shared by all rows, controls whether a
 * checked or unchecked mark appears, and changing it rebinds the whole list.
 */
package com.file.fileManage.adapter;

import android.view.View;
import android.widget.ImageView;

import com.baidu.video.utils.TimeUtil;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.file.fileManage.fileHelper.FileCategoryHelper;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.FileUtil;
import com.dravetix.rar.R;

import java.util.List;

public class CateSectionAdapter extends BaseSectionQuickAdapter<FileInfoSection, BaseViewHolder> {

    /**
     * True while in selection mode; convert reads it for every item row.
     */
    private boolean isEdit;

    public CateSectionAdapter(List data) {
        // Item rows use item_rv_file and header rows use item_date_header. Because data is a raw
        // List, its elements must be FileInfoSection when rows are bound.
        super(R.layout.item_rv_file, R.layout.item_date_header, data);
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        // Rebinds every visible row so the check marks appear or disappear at once.
        notifyDataSetChanged();
    }

    public boolean isEdit() {
        return isEdit;
    }

    @Override
    public void convertHead(BaseViewHolder holder, FileInfoSection fileInfoSection) {
        holder.setText(R.id.tvHeader, fileInfoSection.header);
    }

    @Override
    public void convert(BaseViewHolder helper, FileInfoSection item) {
        // The item layout also has parts for directories. Here the folder view, the item count and
        // its divider are hidden on every bind, since these rows are always files.
        helper.getView(R.id.dirView).setVisibility(View.GONE);
        helper.setText(R.id.tvFileName, item.t.getFileName())
                .setText(R.id.tvFileSize, FileUtil.convertStorage(item.t.getFileSize()))
                .setText(R.id.tvFileTime, TimeUtil.getTime("yyyy/MM/dd", item.t.getModifiedDate()));
        ImageView imgFile = (ImageView) helper.getView(R.id.imgFile);
        setIcon(item.t.getFilePath(), imgFile);
        ImageView imgChecked = (ImageView) helper.getView(R.id.imgChecked);
        helper.getView(R.id.tvFileNum).setVisibility(View.GONE);
        helper.getView(R.id.tv_line_two).setVisibility(View.GONE);
        // Both branches set visibility because rows are recycled, and a reused row would otherwise
        // keep the mark state of its previous item.
        if (isEdit) {
            imgChecked.setVisibility(View.VISIBLE);
            imgChecked.setImageResource(item.t.isSelected() ? R.mipmap.checked : R.mipmap.unchecked);
        } else {
            imgChecked.setVisibility(View.GONE);
        }
    }

    /**
     * Pictures and videos get a Glide thumbnail loaded from the file itself. Every other listed
     * category gets a fixed icon, and anything unmatched gets the unknown-file icon.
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
