/*
 * Lets a grid report a clicked position and supply its adapter.
 */
package com.file.fileManage.callback;

import android.widget.BaseAdapter;

public interface GridChooseListener {
	void onItemClick(int pos);

	BaseAdapter getAdapter();
}
