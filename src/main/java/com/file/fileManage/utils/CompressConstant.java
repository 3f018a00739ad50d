package com.file.fileManage.utils;

import com.file.fileManage.fileHelper.FileUtil;

/**
 * Folders of the compression screens, under the external storage root (worked out once when the
 * class loads).
 */
public class CompressConstant {
    /**
     * Must stay above the paths below. Static fields initialise in declaration order, and all
     * three paths are built from this one.
     */
    private static final String SD_PATH = FileUtil.getSdDirectory();

    /** "手机：/手机相册/图片压缩"; ends with "/" because callers append the file name. */
    public static final String IMAGE_COMPRESS_FOLDER = SD_PATH + "/手机相册/图片压缩/";

    /** Compressed videos; ends with "/" like IMAGE_COMPRESS_FOLDER. */
    public static final String VIDEO_COMPRESS_FOLDER = SD_PATH + "/手机相册/视频压缩/";

    /**
     * 7z list file (one path a line). It goes unquoted after "@" in the 7z command, so it holds no
     * space; it sits in the app's temp folder (BaseArchiver.Temporary_path).
     */
    public static final String Z_COMMAND_FILE_PATH = SD_PATH + "/fileManager/temp/7z_file_list.txt";
}
