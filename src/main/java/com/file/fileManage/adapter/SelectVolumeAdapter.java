/*
 * Feeds a popup list one text row per string of a fixed array. A row view is inflated only when
 * the list offers none to reuse, and only its text is replaced on each bind.
 */
package com.file.fileManage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravetix.rar.R;

/**
 * One 24dp row per string, for the volume size and unit popups.
 */
public class SelectVolumeAdapter extends BaseAdapter {
    private Context context;
    private String[] items;

    public SelectVolumeAdapter(Context context, String[] items) {
        // The array is kept by reference, not copied, and a null array would make getCount throw.
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id because the strings carry no other identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_select_volume, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_volume)).setText(items[position]);
        return convertView;
    }
}
