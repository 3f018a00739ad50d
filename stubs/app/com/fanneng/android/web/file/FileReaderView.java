/* Stand-in for FileReaderView (com.fanneng.android.web.file, not served): a layout view without a
 * document engine, so show() reports that the file could not be opened. */
package com.fanneng.android.web.file;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FileReaderView extends FrameLayout {

    public interface OnOpenListener {
        void open(boolean success);
    }

    public FileReaderView(Context context) {
        super(context);
    }

    public FileReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void show(String filePath, final OnOpenListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.open(false);
            }
        });
    }

    public void stop() {
    }
}
