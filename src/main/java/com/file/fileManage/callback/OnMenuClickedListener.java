/*
 * Lets menu code refresh the state of a path in the shown list and look up views by resource id.
 */
package com.file.fileManage.callback;

import android.view.View;

public interface OnMenuClickedListener {
    /**
     * 跟新当前展示的列表中相关文件的状态
     * @param path
     */
    void notifyPathChanged(String path);
    View getViewById(int resId);
}
