package com.file.fileManage.archive;

import static com.file.fileManage.ProgramDriver.idleUntil;
import static com.file.fileManage.ProgramDriver.nextStarted;
import static com.file.fileManage.ProgramDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.dravetix.rar.R;
import com.file.fileManage.adapter.FileAdapter;
import com.file.fileManage.ui.FileViewActivity;
import com.file.fileManage.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Steps the archive tests share: the browser, its rows and menus, dialogs, test files. */
final class ArchiveSteps {
    private ArchiveSteps() {
    }

    /** File tab → 手机存储: the browser at the storage root. */
    static FileViewActivity openBrowser(MainActivity main) {
        main.findViewById(R.id.btnPhoneMemory).performClick();
        return open(nextStarted(main));
    }

    /** The row of the list (R.id.rv) that shows the named file. */
    static View row(Activity activity, String name) {
        RecyclerView rv = activity.findViewById(R.id.rv);
        // RecyclerView binds rows only during layout. A 1080×5000 pass binds every row of a short
        // list, so findViewHolderForAdapterPosition returns a holder. A row below 5000 px would
        // give null here.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        FileAdapter adapter = (FileAdapter) rv.getAdapter();
        for (int i = 0; i < adapter.getData().size(); i++) {
            // Matched by file name alone, and the first matching row wins.
            if (adapter.getData().get(i).t.getFileName().equals(name)) {
                return rv.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Long press starts the edit mode, then each named row is tapped. */
    static void select(Activity activity, String... names) {
        // At least one name is needed. The first name gets both the long press and a tap.
        row(activity, names[0]).performLongClick();
        for (String name : names) {
            row(activity, name).performClick();
        }
    }

    /** The browser's more-menu (edit title) and one of its items. */
    static void fileMenu(Activity activity, int item) {
        activity.findViewById(R.id.img_more).performClick();
        // The menu is the latest popup window, and the item is looked up in its content view.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    /** The view of the dialog fragment shown last ("df"). */
    static View dialog(AppCompatActivity activity) {
        // The dialog can appear only after background work, so this waits for the fragment tagged
        // "df".
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("df") != null);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("df");
        assertNotNull("no dialog", dialog);
        return dialog.getView();
    }

    /** Types the password into the password dialog shown last and confirms. */
    static void enterPassword(AppCompatActivity activity, String password) {
        View dialog = dialog(activity);
        ((EditText) dialog.findViewById(R.id.etPwd)).setText(password);
        dialog.findViewById(R.id.btnConfirm).performClick();
        // Runs what the confirm posted to the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next started activity is of the class; it is built and shown from a copy of the intent
     * made through a Parcel, as the system hands it over (its extras are not the sender's objects).
     */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent intent = nextStarted(from);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds to the start, so createFromParcel reads what was just written instead of reading
        // past the end.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(cls, copy).setup();
    }

    /** Test contents by path: a.txt, b.bin (3000 bytes that do not compress) and dir/c.txt. */
    static Map<String, String> files() {
        Map<String, String> files = new TreeMap<>();
        byte[] bin = new byte[3000];
        // The fixed seed 7 gives the same 3000 bytes on every run.
        new Random(7).nextBytes(bin);
        files.put("a.txt", "file a\n");
        files.put("b.bin", text(bin));
        files.put("dir/c.txt", "third file\n");
        return files;
    }

    /** Writes files() under root and returns them. */
    static Map<String, String> makeFiles(File root) throws IOException {
        Map<String, String> files = files();
        for (Map.Entry<String, String> f : files.entrySet()) {
            write(new File(root, f.getKey()), bytes(f.getValue()));
        }
        return files;
    }

    /** The files under dir by relative path → content. */
    static Map<String, String> readDir(File dir) throws IOException {
        Map<String, String> files = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // The stream is used as an Iterable, so read's IOException can leave the loop body,
            // which a lambda could not do.
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                // Keys are relative paths like dir/c.txt, the same form files() uses.
                files.put(dir.toPath().relativize(path).toString(), read(path.toFile()));
            }
        }
        return files;
    }

    static byte[] bytes(String content) {
        // ISO-8859-1 maps each char 0–255 to one byte and back, so binary content survives the
        // String round trip.
        return content.getBytes(StandardCharsets.ISO_8859_1);
    }

    static String text(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return text(out.toByteArray());
    }

    /** Bytes as a string, one char a byte (how makeFiles keeps contents). */
    static String text(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    static String read(File file) throws IOException {
        return text(Files.readAllBytes(file.toPath()));
    }

    static void write(File file, byte[] data) throws IOException {
        // Parents are made first, since keys like dir/c.txt need the folder dir.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** A RAR 4 archive of stored files: marker block, main header, file headers with their CRCs. */
    static byte[] rar4(Map<String, String> files) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The RAR 4 marker block, the 7 bytes a RAR 4 archive starts with.
        out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00}, 0, 7);
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(0x73);
        le(h, 0, 2);
        // Main header size 13 = 2 CRC + 1 type + 2 flags + 2 size + 6 reserved bytes.
        le(h, 13, 2);
        le(h, 0, 6);
        block(out, h);
        for (Map.Entry<String, String> f : files.entrySet()) {
            // RAR keeps paths with backslashes, so dir/c.txt is written as dir\c.txt.
            byte[] name = f.getKey().replace('/', '\\').getBytes(StandardCharsets.ISO_8859_1);
            byte[] data = bytes(f.getValue());
            CRC32 crc = new CRC32();
            crc.update(data);
            h = new ByteArrayOutputStream();
            h.write(0x74); // file header, LONG_BLOCK flag, packed size = unpacked size (stored)
            le(h, 0x8000, 2);
            // 32 fixed bytes: 2 CRC + 1 type + 2 flags + 2 size + 4 packed + 4 unpacked + 1 host +
            // 4 CRC + 4 time + 1 version + 1 method + 2 name size + 4 attributes, then the name.
            le(h, 32 + name.length, 2);
            le(h, data.length, 4);
            le(h, data.length, 4);
            h.write(0);
            le(h, crc.getValue(), 4);
            le(h, 0x50210000L, 4); // 2020-01-01 as DOS time
            h.write(20);
            // Method 0x30 is store, so the data follows the header uncompressed.
            h.write(0x30);
            le(h, name.length, 2);
            le(h, 0x20, 4);
            h.write(name, 0, name.length);
            block(out, h);
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    private static void block(ByteArrayOutputStream out, ByteArrayOutputStream header) {
        byte[] body = header.toByteArray();
        CRC32 crc = new CRC32();
        crc.update(body);
        // A block header starts with the low 16 bits of the CRC32 of the rest of the header.
        // Writing 2 bytes drops the upper half.
        le(out, crc.getValue(), 2);
        out.write(body, 0, body.length);
    }

    private static void le(ByteArrayOutputStream out, long value, int n) {
        for (int i = 0; i < n; i++) {
            // Little-endian order: byte i holds bits 8i to 8i+7, and write(int) keeps only the low
            // 8. For example, 13 with n = 2 gives 0x0D 0x00.
            out.write((int) (value >>> (8 * i)));
        }
    }
}
