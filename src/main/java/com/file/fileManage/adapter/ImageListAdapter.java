/*
 * Adapter for a three-column grid of image files, each cell a square thumbnail with the image's
 * pixel size under it. The list is held by reference, and deleteFile removes an entry by path and
 * refreshes the grid. Cells use a view holder, and the cell width is worked out once in the
 * constructor from the screen width.
 */
package com.file.fileManage.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.file.fileManage.utils.ScreenUtils;
import com.dravetix.rar.R;

import java.io.File;
import java.util.List;

public class ImageListAdapter extends BaseAdapter {

    private Context context;
    private List<File> files;
    private int imageWidth;

    public ImageListAdapter(Context context, List<File> resultList) {
        this.context = context;
        this.files = resultList;
        // Screen width minus a 32dp margin, split over three columns. For example, 1080 px with a
        // 96 px margin gives (1080 - 96) / 3 = 328 px, truncated to an int before the division.
        this.imageWidth = (int) (context.getResources().getDisplayMetrics().widthPixels - ScreenUtils.dip2px(32.0F)) / 3;
    }

    /**
     * Removes only the first file whose path equals filePath. filePath must not be null once the
     * list has entries, because equals is called on it.
     */
    public void deleteFile(String filePath) {
        if (files == null || files.isEmpty()) return;
        for (int i = 0; i < files.size(); i++) {
            if (filePath.equals(files.get(i).getPath())) {
                files.remove(i);
                notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public int getCount() {
        return files == null ? 0 : files.size();
    }

    @Override
    public Object getItem(int i) {
        return files.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_image_history, null);
            holder = new ViewHolder();
            holder.mImageView = view.findViewById(R.id.imageview);
            holder.mTvInfo = view.findViewById(R.id.tv_info);
            // Settings that do not depend on position are applied only when the cell is first
            // inflated, and recycled cells keep them.
            holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Makes the cell square, imageWidth on each side.
            holder.mImageView.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageWidth));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Glide.with(view).load(files.get(i)).into(holder.mImageView);

        // The file's header is read on every bind, and the result is shown as width*height, such
        // as 4000*3000.
        int[] bitmapWidthAndHeight = getBitmapWidthAndHeight(files.get(i).getPath());
        if (bitmapWidthAndHeight == null || bitmapWidthAndHeight.length < 2) {
            holder.mTvInfo.setText("");
        } else {
            holder.mTvInfo.setText(bitmapWidthAndHeight[0] + "*" + bitmapWidthAndHeight[1]);
        }
        return view;
    }

    private int[] getBitmapWidthAndHeight(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the size is read and no bitmap is returned. If
        // decoding fails, outWidth and outHeight are -1, so the text reads -1*-1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    private static class ViewHolder {
        ImageView mImageView;
        TextView mTvInfo;
    }
}
