/*
 * Builds 7-Zip command lines as strings for extracting, compressing, split-volume compressing,
 * deleting entries and testing archives, plus two small string helpers. Each builder fills a
 * String.format template. Most paths go in single quotes, and a non-empty password is added
 * through getPasswordArg, so every password branch shares one quoting rule. Optional switches are
 * chosen by branching: an empty or null password drops the -p switch, and a negative level drops
 * -mx. The methods keep no state.
 */
package com.file.fileManage.File;

import android.text.TextUtils;

public class Command {

    public static String getExtractCmd(String filename, String path, String password) {
        // TextUtils.isEmpty is true for null as well as an empty string, so both mean no password.
        // The -aoa switch makes 7z overwrite existing files in the output folder without asking.
        if (TextUtils.isEmpty(password)) {
            return String.format("7z x '%s' '-o%s' -aoa", filename, path);
        } else {
            return String.format("7z x '%s' '-o%s' %s -aoa", filename, path, getPasswordArg(password));
        }
    }

    public static String getCompressCmd(String path, String archivePath, String type, String password, boolean isUseFileList, int level) {
        if (isUseFileList) {
            if (TextUtils.isEmpty(password)) {
                // A negative level leaves out -mx so the format's default applies. For example,
                // level 5 with type 7z gives 7z a -t7z 'out.7z' @list -mx=5 -r-.
                if (level >= 0) {
                    return String.format("7z a -t%s '%s' @%s -mx=%s -r-", type, archivePath, path, level);
                } else {
                    return String.format("7z a -t%s '%s' @%s -r-", type, archivePath, path);
                }
            } else {
                if (level >= 0) {
                    return String.format("7z a -t%s '%s' @%s %s -mx=%s -r-", type, archivePath, path, getPasswordArg(password), level);
                } else {
                    return String.format("7z a -t%s '%s' @%s %s -r-", type, archivePath, path, getPasswordArg(password));
                }

            }

        } else {
            // Without a list file the level argument is not used, so no -mx switch is added on
            // this path.
            if (TextUtils.isEmpty(password)) {
                return String.format("7z a -t%s '%s' %s -r-", type, archivePath, path);
            } else {
                return String.format("7z a -t%s '%s' %s %s -r-", type, archivePath, path, getPasswordArg(password));
            }
        }

    }

    /** The password as one quoted argument '-p...', a quote in it escaped as \'. */
    public static String getPasswordArg(String password) {
        return "'-p" + password.replace("'", "\\'") + "'";
    }

    /**
     * Extracts only the entries matching entryPath into path. Unlike getExtractCmd, it adds no
     * -aoa and no password.
     */
    public static String getExtractPartCmd(String filename, String path, String entryPath) {
        return String.format("7z x '%s' '-o%s' '%s'", filename, path, entryPath);
    }

    public static String getDeleteFileCmd(String filename, String path) {
        return String.format("7z d '%s' '%s'", filename, path);
    }

    /**
     * Same as the two-argument form, but it sets the archive type with -t.
     */
    public static String getDeleteFileCmd(String type, String filename, String path) {
        return String.format("7z d -t%s '%s' '%s'", type, filename, path);
    }

    /**
     * The archive name is wrapped in double quotes here, not the single quotes the other builders
     * use.
     */
    public static String testFileCmd(String filename) {
        return String.format("7z t %s", "\"" + filename + "\"");
    }

    /**
     * Returns the base name between the last '/' and the last '.', so /sdcard/docs/report.zip
     * gives report. It returns null when there is no '/', as in report.zip, or when the last dot
     * comes before the last slash, as in /a.b/c.
     */
    public static String getFileName(String filename) {
        String name = null;
        int l = filename.lastIndexOf("/");
        int p = filename.lastIndexOf(".");
        if (l != -1 && p > l) {
            name = filename.substring(l + 1, p);
        }
        return name;
    }


    /**
     * Uses the same branches as getCompressCmd plus a -v split size made by joining volumeNum and
     * unit, so 100 and m give -v100m.
     */
    public static String getCompressVolumeCmd(String path, String archivePath, String type, String password, int volumeNum, String unit, boolean isUseFileList, int level) {
        if (isUseFileList) {
            if (TextUtils.isEmpty(password)) {
                if (level >= 0) {
                    return String.format("7z a -t%s '%s' @%s -v%s -mx=%s -r-", type, archivePath, path, volumeNum + unit, level);
                } else {
                    return String.format("7z a -t%s '%s' @%s -v%s -r-", type, archivePath, path, volumeNum + unit);
                }
            } else {
                if (level >= 0) {
                    return String.format("7z a -t%s '%s' @%s %s -v%s -mx=%s -r-", type, archivePath, path, getPasswordArg(password), volumeNum + unit, level);
                } else {
                    return String.format("7z a -t%s '%s' @%s %s -v%s -r-", type, archivePath, path, getPasswordArg(password), volumeNum + unit);
                }

            }

        } else {
            if (TextUtils.isEmpty(password)) {
                return String.format("7z a -t%s '%s' %s -v%s -r-", type, archivePath, path, volumeNum + unit);
            } else {
                return String.format("7z a -t%s '%s' %s %s -v%s -r-", type, archivePath, path, getPasswordArg(password), volumeNum + unit);
            }
        }
    }

    /**
     * replaceAll reads its first argument as a regex, and a single space matches only that
     * character, so tabs and other whitespace remain.
     */
    public static String deleteSpace(String source) {
        return source.replaceAll(" ", "");
    }
}
