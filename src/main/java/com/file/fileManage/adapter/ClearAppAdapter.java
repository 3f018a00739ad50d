/*
 * A grid adapter that shows each AppInfoBean in the list as its app name and icon. Count and items
 * come straight from the list, and the position serves as the item id.
 */
package com.file.fileManage.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.file.fileManage.dao.AppInfoBean;
import com.dravetix.rar.R;

import java.util.ArrayList;

/**
 * 显示app信息的gridview适配器
 */

public class ClearAppAdapter extends BaseAdapter {
        private ArrayList<AppInfoBean> appInfoBeans;
        private Context context;
        /**
         * These fields hold the views of the row bound most recently, because getView overwrites
         * them on every call.
         */
        private TextView tv_app_name;
        private ImageView imgFile;
        public ClearAppAdapter(ArrayList<AppInfoBean> appInfoBeans, Context c) {
                this.appInfoBeans = appInfoBeans;
                this.context = c;
        }
        @Override
        public int getCount() {
                return appInfoBeans.size();
        }
        @Override
        public Object getItem(int position) {
                return appInfoBeans.get(position);
        }
        @Override
        public long getItemId(int position) {
                return position;
        }
        //实现getView方法，在方法中获取每一个item的中的控件，并为控件设置初始值
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                //用于获取item布局中的控件
                View contentView = LayoutInflater.from(context).inflate(R.layout.item_grid_choose, null, false);
                // The row was just inflated from item_grid_choose without reusing convertView, so
                // each call builds fresh views.
                tv_app_name=contentView.findViewById(R.id.tv_app_name);
                imgFile=contentView.findViewById(R.id.imgFile);
                tv_app_name.setText(appInfoBeans.get(position).getAppName());
                imgFile.setImageDrawable(appInfoBeans.get(position).getAppIcon());
                return contentView;
        }

}
