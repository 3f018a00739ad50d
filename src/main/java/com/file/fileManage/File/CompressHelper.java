/*
 * Static entry points that pick an archive handler by format: the rar methods use RarFileOperate
 * and the others use ZipAndOtherFileOperate. Each call builds a new handler and passes both
 * arguments through unchanged, so no state carries over between calls.
 */
package com.file.fileManage.File;

/**
 * 文件处理类
 */
public class CompressHelper {

    public static void compressRarFile(String path, String filePath) {
        RarFileOperate rarFileOperate = new RarFileOperate();
        rarFileOperate.compress(path, filePath);
    }

    public static void decompressRarFile(String path, String filePath) {
        RarFileOperate rarFileOperate = new RarFileOperate();
        rarFileOperate.decompress(path, filePath);
    }

    public static void compressZipAndOtherFile(String path, String filePath) {
        ZipAndOtherFileOperate zipAndOtherFileOperate = new ZipAndOtherFileOperate();
        zipAndOtherFileOperate.compress(path, filePath);
    }

    public static void decompressZipAndOtherFile(String path, String filePath) {
        ZipAndOtherFileOperate zipAndOtherFileOperate = new ZipAndOtherFileOperate();
        zipAndOtherFileOperate.decompress(path, filePath);
    }
}
