/*
 * The handler CompressHelper creates for its zip and other-format calls, implementing the
 * FileOperateInterface contract.
 */
package com.file.fileManage.File;

public class ZipAndOtherFileOperate implements FileOperateInterface {
    @Override
    public void compress(String path, String filePath) {

    }

    @Override
    public void decompress(String path, String filePath) {

    }
}
