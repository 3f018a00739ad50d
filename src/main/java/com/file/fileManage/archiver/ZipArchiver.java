/*
 * Compresses a set of paths or extracts an archive by handing a 7-Zip command line, built by
 * Command, to P7ZipApi.executeCommand. Start and end are posted to the listener through the
 * inherited Handler. An exit code of 0 is reported as success. Any exception leaves the code at
 * -1, so it is reported as failure.
 */
package com.file.fileManage.archiver;

import android.text.TextUtils;
import android.util.Log;

import com.file.fileManage.File.Command;
import com.file.fileManage.utils.CompressConstant;
import com.file.fileManage.utils.CompressUtils;
import com.hzy.libp7zip.P7ZipApi;

import java.io.File;

public class ZipArchiver extends BaseArchiver {
    @Override
    public void doArchiver(String[] unCompressFiles,String desFilePath,String password,String type,int volumeSize,String volumeUnit, IArchiverListener listener) {
        if (listener!=null){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStartArchiver();
                }
            });
        }
        StringBuffer sb = new StringBuffer();
        boolean success = false;
        int code = -1;
        //多于50个文件时写入列表文件，否则直接写到命令
        boolean isUseFileList = unCompressFiles.length>50;
        int level = -1;
        if (isUseFileList){
            // level stays -1 unless there are more than 800 files, when it becomes 3. Either value
            // goes to Command unchanged.
            if (unCompressFiles.length>800){
                level = 3;
            }
            CompressUtils.writeCompressFileList(unCompressFiles);
            sb.append(CompressConstant.Z_COMMAND_FILE_PATH);
        }else {
            // Each path is quoted and separated by a space, so a path containing spaces stays one
            // argument; for example ["a b","c"] becomes "a b" "c".
            for (int i=0;i<unCompressFiles.length;i++) {
                sb.append("\"");
                sb.append(unCompressFiles[i]);
                sb.append("\"");
                if (i<unCompressFiles.length-1){
                    sb.append(" ");
                }
            }
        }
        String command = "";
        // A volumeSize of zero or less builds a single-archive command. A positive size builds a
        // split-volume command using volumeSize and volumeUnit.
        if (volumeSize<=0){
            command = Command.getCompressCmd(sb.toString(),desFilePath,type,password,isUseFileList,level);
        }else {
            command = Command.getCompressVolumeCmd(sb.toString(),desFilePath,type,password,volumeSize,volumeUnit,isUseFileList,level);
        }
        try {
            code = P7ZipApi.executeCommand(command);
        }catch (Exception e){

        }
        if (code == 0){
            success = true;
        }else {
            success = false;
        }
        Log.i("11111", "code = "+code);

        if (listener!=null){
            // The result is copied into a final local so the anonymous Runnable can capture it.
            boolean finalSuccess = success;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEndArchiver(finalSuccess);
                }
            });
        }
    }

    /**
     * 生成目标zip文件名
     */
    private static String buildDestinationZipFilePath(File zipFile,String desFilePath) {
        if (TextUtils.isEmpty(desFilePath)) {
            if (zipFile.isDirectory()) {
                desFilePath = zipFile.getParent() + File.separator + zipFile.getName() + ".zip";
            } else {
                String fileName = zipFile.getName().substring(0, zipFile.getName().lastIndexOf("."));
                desFilePath = zipFile.getParent() + File.separator + fileName + ".zip";
            }
        } else {
            createDestDirectoryIfNecessary(desFilePath);
            if (desFilePath.endsWith(File.separator)) {
                String fileName = "";
                if (zipFile.isDirectory()) {
                    fileName = zipFile.getName();
                } else {
                    fileName = zipFile.getName().substring(0, zipFile.getName().lastIndexOf("."));
                }
                desFilePath += fileName + ".zip";
            }
        }
        return desFilePath;
    }

    /**
     * 创建目标存放目录
     */
    private static void createDestDirectoryIfNecessary(String desFilePath) {
        File desDir;
        if (desFilePath.endsWith(File.separator)) {
            desDir = new File(desFilePath);
        } else {
            desDir = new File(desFilePath.substring(0, desFilePath.lastIndexOf(File.separator)));
        }
        if (!desDir.exists()) {
            desDir.mkdirs();
        }
    }

    @Override
    public void doUnArchiver(String zipFilePath,final String desFilePath,String password,final IArchiverListener listener) {
        if (listener!=null){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStartArchiver();
                }
            });
        }
        // Command builds the extract command line from the archive path, destination and password.
        String command = Command.getExtractCmd(zipFilePath,desFilePath,password);

        int code = -1;
        try {
            code = P7ZipApi.executeCommand(command);
        } catch (Exception e){

        }
        Log.i("11111", "code = "+code);
        // Only exit code 0 counts as success. The value is final so the posted Runnable can
        // capture it.
        final boolean success = code == 0;
        if (listener!=null){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onEndArchiver(success);
                }
            });
        }
    }




}
