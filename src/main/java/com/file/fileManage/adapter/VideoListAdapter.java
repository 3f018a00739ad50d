/*
 * Binds a list of FileInfo to video rows showing name, readable size, a duration formatted from
 * milliseconds and a thumbnail that Glide loads from the file path. Rows are recycled, so every
 * field is set again on each bind, which overwrites whatever the reused view showed for an earlier
 * position.
 */
package com.file.fileManage.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileUtil;
import com.file.fileManage.utils.DateTimeUtils;
import com.dravetix.rar.R;

import java.io.File;
import java.util.List;

/**
 * Rows of compressed videos: thumbnail, name, size and duration. getItem returns the FileInfo.
 */
public class VideoListAdapter extends BaseAdapter {
    private Context context;
    private List<FileInfo> list;

    public VideoListAdapter(Context context, List<FileInfo> list) {
        this.context = context;
        // The list is held by reference; after changing it the caller has to call
        // notifyDataSetChanged for the rows to follow.
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_video_list, parent, false);
        }
        // getCount and this lookup read the same list, so a position past its size throws here.
        FileInfo info = list.get(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(info.getFileName());
        ((TextView) convertView.findViewById(R.id.tv_size)).setText(FileUtil.convertStorage(info.getFileSize()));
        ((TextView) convertView.findViewById(R.id.tv_duration)).setText(DateTimeUtils.ms2Hms(info.getDuration()));
        ImageView ivThumb = convertView.findViewById(R.id.iv_thumb);
        // Loading into an ImageView that Glide already used replaces that earlier request, so a
        // recycled row does not end up with the previous file's thumbnail.
        Glide.with(context).load(Uri.fromFile(new File(info.getFilePath()))).into(ivThumb);
        return convertView;
    }
}
