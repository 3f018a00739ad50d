/*
 * A two-method contract for compressing and decompressing, each given a path and a file path.
 */
package com.file.fileManage.File;

public interface FileOperateInterface {
    void compress(String path, String filePath);

    void decompress(String path, String filePath);
}
