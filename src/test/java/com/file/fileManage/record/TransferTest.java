package com.file.fileManage.record;

import static com.file.fileManage.ProgramDriver.idleUntil;
import static com.file.fileManage.ProgramDriver.nextStarted;
import static com.file.fileManage.ProgramDriver.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.dravetix.rar.R;
import com.file.fileManage.ProgramDriver;
import com.file.fileManage.fileHelper.FileInfoSection;
import com.file.fileManage.server.LocalApiServer;
import com.file.fileManage.ui.MainActivity;
import com.file.fileManage.ui.TransferActivity;
import com.file.fileManage.ui.TransferRecordActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @After
    public void stopServer() {
        LocalApiServer.stop();
    }

    @Test
    public void ftpServerTakesAFileThatTheRecordLists() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        // byte is signed, so 192 needs a cast: (byte) 192 is -64, which InetAddress reads back as
        // the octet 192.
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 23}));
        // Set on the shared WifiManager before any screen exists, so the transfer screen sees this
        // connection when it is built.
        shadowOf(wifi()).setConnectionInfo(info);
        MainActivity main = ProgramDriver.startProgram();
        ((RadioButton) main.findViewById(R.id.rb3)).setChecked(true);
        // rb3 is the transfer tab; the looper runs so the tab is showing before ll_wifi is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.ll_wifi).performClick();
        // The ActivityController is kept, not just the activity, so the test can later drive the
        // screen's lifecycle.
        ActivityController<TransferActivity> screen = Robolectric.buildActivity(TransferActivity.class, nextStarted(main)).setup();
        TransferActivity transfer = screen.get();
        // The status reads the SSID with its surrounding double quotes, as the expected string
        // holds them.
        assertEquals("\"HomeNet\"", ((TextView) transfer.findViewById(R.id.tv_wifi_status)).getText().toString());

        TextView button = transfer.findViewById(R.id.btn_status);
        button.performClick();
        // After the first click the button shows the stop label, meaning the service is running.
        assertEquals("停止服务", button.getText().toString());
        // Leaving the screen and coming back keeps the server running, and the button says so.
        screen.pause().stop().restart().start().resume();
        assertEquals("停止服务", button.getText().toString());
        assertTrue(((TextView) transfer.findViewById(R.id.tv_notice)).getText().toString().contains("ftp://192.168.1.23:3332/"));
        FTPClient ftp = new FTPClient();
        // The client dials loopback on port 3332; the faked address exists only in the shadow.
        ftp.connect("127.0.0.1", 3332);
        // An anonymous login with any password string is expected to succeed.
        assertTrue(ftp.login("anonymous", "pc@home"));
        // In passive mode the client opens the data connection to the server. Binary type keeps
        // the bytes unchanged on the way over.
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        assertTrue(ftp.storeFile("from-pc.txt", new ByteArrayInputStream("first".getBytes())));
        // The second upload reuses the name, so the file read back must hold the second content,
        // not the first.
        assertTrue(ftp.storeFile("from-pc.txt", new ByteArrayInputStream("sent over wifi".getBytes())));
        ftp.disconnect();
        // Uploads land in the root of external storage under the name the client sent.
        File received = new File(Environment.getExternalStorageDirectory(), "from-pc.txt");
        assertEquals("sent over wifi", new String(Files.readAllBytes(received.toPath())));

        button.performClick();
        assertEquals("启动服务", button.getText().toString());
        // Stopping must close the port, so a fresh client's connect is refused with
        // ConnectException.
        assertThrows(ConnectException.class, () -> new FTPClient().connect("127.0.0.1", 3332));
        button.performClick();
        ftp.connect("127.0.0.1", 3332);
        ftp.disconnect();
        // The last click stops the service again, leaving port 3332 closed when the test ends.
        button.performClick();

        main.findViewById(R.id.ll_wifi_record).performClick();
        TransferRecordActivity record = open(nextStarted(main));
        RecyclerView rv = record.findViewById(R.id.rv);
        List<?> rows = ((BaseQuickAdapter<?, ?>) rv.getAdapter()).getData();
        // There is exactly one row after two uploads and a restart: the overwrite adds no second
        // entry, and row 0 is a file row, not a date header.
        assertEquals(1, rows.size());
        assertEquals(received.getPath(), ((FileInfoSection) rows.get(0)).t.getFilePath());
    }

    @Test
    public void withWifiOffTheButtonOpensWifiSettings() throws Exception {
        // Wi-Fi goes off before the program starts, so the screen is built in that state.
        wifi().setWifiEnabled(false);
        MainActivity main = ProgramDriver.startProgram();
        ((RadioButton) main.findViewById(R.id.rb3)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.ll_wifi).performClick();
        TransferActivity transfer = open(nextStarted(main));
        TextView button = transfer.findViewById(R.id.btn_status);
        // With Wi-Fi off, the button shows the connect-Wi-Fi label instead of a start or stop
        // label.
        assertEquals("链接wifi", button.getText().toString());
        button.performClick();
        // The click's started intent, taken from the transfer screen, must carry the system Wi-Fi
        // settings action.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted(transfer).getAction());
    }

    /**
     * This is the application's WifiManager, whose shadow both tests configure before the screens
     * read it.
     */
    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }
}
