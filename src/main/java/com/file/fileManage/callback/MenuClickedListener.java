/*
 * Receives menu button actions such as send, move, copy, delete, select all and cancel.
 */
package com.file.fileManage.callback;

public interface MenuClickedListener {
    void clickMore();
    void clickSend();
    void clickMove();
    void clickCopy();
    void clickDelete();
    void clickCheckAll();
    void clickCancel();

}
