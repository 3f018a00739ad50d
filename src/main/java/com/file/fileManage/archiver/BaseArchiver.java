/*
 * Abstract base for archive backends. Subclasses implement compress and extract and report through
 * IArchiverListener. The base supplies a shared temp directory path under external storage, a
 * Handler for posting callbacks, and a helper that copies files into a directory.
 */
package com.file.fileManage.archiver;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.file.fileManage.utils.FileUtils;

import java.io.File;

public abstract class BaseArchiver {
    protected String TAG = this.getClass().getSimpleName();
    protected static final String Temporary_path = Environment.getExternalStorageDirectory()+"/fileManager/temp";
    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * archiver, so posted listener callbacks run there. Constructing it on a thread with no Looper
     * throws.
     */
    protected Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    public abstract void doArchiver(String[] unCompressFiles,String desFilePath,String password, String type, int volumeSize, String volumeUnit, IArchiverListener listener);
    public abstract void doUnArchiver(String zipFilePath, String desFilePath,String password,IArchiverListener listener);

    /**
     * 把文件复制到目标目录，目录不存在时先创建
     */
    protected void copyFile(String[] filePath,String desFilePath){
        File desFile = new File(desFilePath);
        if (!desFile.exists()){
            desFile.mkdirs();
        }
        if (filePath!=null&&filePath.length>0){
            for (String str:filePath) {
                FileUtils.copy(str,desFilePath);
            }
        }
    }
}
