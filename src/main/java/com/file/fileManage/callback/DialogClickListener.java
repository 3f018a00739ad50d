/*
 * Callback for a dialog: confirm passes a content string, and cancel passes nothing.
 */
package com.file.fileManage.callback;

public interface DialogClickListener {
	void onConfirmClicked(String content);

	void onCancelClicked();
}
