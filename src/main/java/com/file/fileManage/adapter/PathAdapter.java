/*
 * Shows each PathBean in a path bar by the last segment of its path.
 */
package com.file.fileManage.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.file.fileManage.fileHelper.PathBean;
import com.dravetix.rar.R;

public class PathAdapter extends BaseQuickAdapter<PathBean, BaseViewHolder> {
    public PathAdapter() {
        super(R.layout.item_file_path);
    }

    @Override
    public void convert(BaseViewHolder helper, PathBean item) {
        String pathName = item.getPathName();
        // Keeps the text after the last '/', so /storage/emulated/0/Download becomes Download. A
        // path ending in '/' shows as empty, and a path with no '/' is kept whole.
        if (pathName.contains("/")) {
            pathName = pathName.substring(pathName.lastIndexOf("/") + 1, pathName.length());
        }
        helper.setText(R.id.tvPath, pathName);
    }
}
