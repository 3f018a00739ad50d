/*
 * Callback for a dialog that offers uncompress, preview or another action.
 */
package com.file.fileManage.callback;

public interface DialogChooseListener {
	void onUncompressClick();

	void onPreviewClick();

	void onOtherClick();
}
