package com.file.fileManage.wifi;

import android.os.Environment;

import com.file.fileManage.dao.TransferFileBean;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.litepal.LitePal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi 传输：在 3332 端口开一个 FTP 服务，根目录为手机存储，匿名用户可写。
 * 每个传进来的文件记为一条 type 为 "wifi" 的 TransferFileBean。
 */
public class ServerFtplet extends DefaultFtplet {

    private static final int PORT = 3332;

    private static ServerFtplet instance;

    private FtpServer server;

    /**
     * One instance per process. start and stop are synchronized on it and share a single server.
     */
    public static synchronized ServerFtplet getInstance() {
        if (instance == null) {
            instance = new ServerFtplet();
        }
        return instance;
    }

    public synchronized void start() {
        // A second start leaves the one running server. After a failed start, server is null
        // again, so a later start retries.
        if (server != null) {
            return;
        }
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(PORT);
        serverFactory.addListener("default", listenerFactory.createListener());

        BaseUser user = new BaseUser();
        user.setName("anonymous");
        // The anonymous user's root is the external storage directory. WritePermission lets
        // clients make write requests there.
        user.setHomeDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
        List<Authority> authorities = new ArrayList<>();
        authorities.add(new WritePermission());
        user.setAuthorities(authorities);

        Map<String, Ftplet> ftplets = new HashMap<>();
        // Registering this instance makes the server call onUploadEnd after each finished upload.
        ftplets.put("ServerFtplet", this);
        serverFactory.setFtplets(ftplets);
        try {
            serverFactory.getUserManager().save(user);
            server = serverFactory.createServer();
            server.start();
        } catch (Exception e) {
            e.printStackTrace();
            server = null;
        }
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException, IOException {
        // The argument is the client's path. The session's file system view resolves it against
        // the current directory.
        File file = (File) session.getFileSystemView().getFile(request.getArgument()).getPhysicalFile();
        String path = file.getAbsolutePath();
        // 同一个文件再次传入时只保留一条记录
        if (file.isFile() && LitePal.where("type=? and filePath=?", "wifi", path).find(TransferFileBean.class).isEmpty()) {
            TransferFileBean bean = new TransferFileBean();
            bean.setType("wifi");
            bean.setFilePath(path);
            bean.save();
        }
        // DEFAULT lets the server go on with its normal handling, whether or not a record was
        // written.
        return FtpletResult.DEFAULT;
    }
}
