/*
 * ListView adapter that shows one row per path string, using the list handed to the constructor.
 * The item id is simply the position.
 */
package com.file.fileManage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravetix.rar.R;

import java.util.List;

public class WaitCompressAdapter extends BaseAdapter {
    /**
     * Only the reference is stored, so later changes to the caller's list show after
     * notifyDataSetChanged.
     */
    List<String> filePaths;
    Context context;

    public WaitCompressAdapter(Context context, List<String> list) {
        this.context = context;
        this.filePaths = list;
    }

    @Override
    public int getCount() {
        return filePaths.size();
    }

    @Override
    public Object getItem(int i) {
        return filePaths.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call and the recycled view argument is not reused.
        View rowView = LayoutInflater.from(context).inflate(R.layout.item_wait_compress,null,false);
        TextView tv_path = rowView.findViewById(R.id.tv_path);
        tv_path.setText(filePaths.get(i));
        return rowView;
    }


}
