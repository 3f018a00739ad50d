package com.file.fileManage.lists;

import static com.file.fileManage.ProgramDriver.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dravetix.rar.R;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.fileHelper.ImageSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** What a list screen shows, and its rows to tap, for the list tests. */
public final class Rows {
    private Rows() {
    }

    /** A file under the storage root with a few bytes, modified at the given time. */
    public static File make(File root, String path, long modified) throws IOException {
        File f = new File(root, path);
        // Creates any missing folders in a nested path such as "Documents/x.txt".
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writing the path makes every file non-empty, and files at different paths get
            // different contents.
            out.write(path.getBytes("UTF-8"));
        }
        // This is set after writing, because writing sets the time to now.
        f.setLastModified(modified);
        return f;
    }

    /** The rows of the list under view: "[day]" for a header, a file's name, an album's "name:count". */
    public static List<String> of(View view) {
        List<String> rows = new ArrayList<>();
        // Any row that is not a section or an album must be a FileInfo; another type fails the
        // cast.
        for (Object row : adapter(view).getData()) {
            if (row instanceof FileInfoSection) {
                FileInfoSection s = (FileInfoSection) row;
                rows.add(s.isHeader ? "[" + s.header + "]" : s.t.getFileName());
            } else if (row instanceof ImageSet) {
                rows.add(((ImageSet) row).name + ":" + ((ImageSet) row).imageItems.size());
            } else {
                rows.add(((FileInfo) row).getFileName());
            }
        }
        return rows;
    }

    /** Waits until the list under view has rows, and returns them. */
    public static List<String> loaded(View view) {
        idleUntil(() -> !adapter(view).getData().isEmpty());
        return of(view);
    }

    public static BaseQuickAdapter<?, ?> adapter(View view) {
        return (BaseQuickAdapter<?, ?>) ((RecyclerView) view.findViewById(R.id.rv)).getAdapter();
    }

    /** Taps the row showing the given text. */
    public static void tap(View view, String text) {
        RecyclerView rv = view.findViewById(R.id.rv);
        // The first row with this text is tapped.
        int pos = of(view).indexOf(text);
        rv.scrollToPosition(pos);
        // A tall, exact measure and layout gives every row a view holder; rows that were never
        // laid out have none to click. A height of 20000 px fits many rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        // Runs the work the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
