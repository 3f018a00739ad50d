/*
 * Checks the main screen's file tab against prepared storage. Files are written under external
 * storage, and five of them are registered with FakeMediaStore, while two archives exist only on
 * disk. StatFs is shadowed with fixed block counts. The program is then started through
 * ProgramDriver, and the test waits until the archive count and the storage bar have both settled
 * before it asserts the storage summary and each category count.
 */
package com.file.fileManage.browse;

import static com.file.fileManage.ProgramDriver.idleUntil;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravetix.rar.R;
import com.file.fileManage.FakeMediaStore;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FileTabTest {

    /**
     * Runs after every test and stops LocalApiServer, so no test leaves it running for the next.
     */
    @After
    public void stopServer() {
        LocalApiServer.stop();
    }

    /**
     * Writes a file of size zero bytes at the relative name under dir, creating any missing parent
     * folders first, and returns it.
     */
    private static File make(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    public void fileTabShowsStorageAndCategoryCounts() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        FakeMediaStore.install();
        FakeMediaStore.add(make(sd, "Music/a.mp3", 10), 1000);
        FakeMediaStore.add(make(sd, "DCIM/b.jpg", 10), 0);
        FakeMediaStore.add(make(sd, "DCIM/c.png", 10), 0);
        FakeMediaStore.add(make(sd, "Docs/d.pdf", 10), 0);
        FakeMediaStore.add(make(sd, "Download/g.apk", 10), 0);
        make(sd, "Docs/e.zip", 10);
        make(sd, "x/y/f.7z", 10);
        // 1000 blocks of 4 KB, 250 free: what the device's StatFs would report.
        ShadowStatFs.registerStats(sd, 1000, 250, 250);

        MainActivity main = ProgramDriver.startProgram();
        TextView zip = main.findViewById(R.id.tvZipCount);
        ProgressBar bar = main.findViewById(R.id.progressBar);
        // Both values are filled in asynchronously, so the wait covers whichever comes last;
        // progress 75 is the used share, (1000 - 250) / 1000 blocks.
        idleUntil(() -> "2".equals(zip.getText().toString()) && bar.getProgress() == 75);
        // At 4096-byte blocks the total is 1000 × 4096 = 4,096,000 bytes ≈ 3.9 MB and the used
        // part is 750 × 4096 = 3,072,000 bytes ≈ 2.9 MB; the expected text only works out with 1
        // MB taken as 1,048,576 bytes.
        assertEquals("已使用2.9 MB/3.9 MB", ((TextView) main.findViewById(R.id.tvTotal)).getText().toString());
        assertEquals(75, bar.getProgress());
        // Two archives are expected although neither e.zip nor x/y/f.7z was added to the media
        // store, and f.7z sits two folders deep.
        assertEquals("2", zip.getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.tvMusCount)).getText().toString());
        assertEquals("2", ((TextView) main.findViewById(R.id.tvPicCount)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.tvDocCount)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.tvApkCount)).getText().toString());
        assertEquals("0", ((TextView) main.findViewById(R.id.tvMovCount)).getText().toString());
    }
}
