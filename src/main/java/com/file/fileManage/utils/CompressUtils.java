/*
 * Recognises archive names, including split volumes, checks that a volume set on disk is complete,
 * and writes the list file that 7z reads. The name checks match whole names ending in zip, 7z or
 * rar against the three volume patterns. volumeMatcher returns the first pattern that matches, and
 * checkCompressVolumeFile uses its groups to rebuild every part's name.
 */
package com.file.fileManage.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompressUtils {
    private static final Pattern ARCHIVE = Pattern.compile(".*\\.(zip|7z|rar)", Pattern.CASE_INSENSITIVE);
    /**
     * Volume names, as (prefix)(number)(suffix): x.zip.001 (7-Zip parts), x.z01 (zip set ending
     * with x.zip), x.part1.rar (rar volumes).
     */
    private static final Pattern[] VOLUMES = {
            Pattern.compile("(.*\\.(?:zip|7z|rar)\\.)(\\d{3})()", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(.*\\.z)(\\d{2})()", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(.*\\.part)(\\d+)(\\.rar)", Pattern.CASE_INSENSITIVE)};

    /**
     * 是否压缩文件（含分卷），按名称或路径的结尾判断
     */
    public static boolean checkCompressFileName(String name) {
        // "a.zip" and "a.zip.001" both give true; "a.txt" gives false.
        return ARCHIVE.matcher(name).matches() || volumeMatcher(name) != null;
    }

    /**
     * 是否普通压缩文件，false 表示分卷
     */
    public static boolean isCompressFileName(String name) {
        // "a.part2.rar" ends in .rar but matches a volume pattern, so it gives false.
        return ARCHIVE.matcher(name).matches() && volumeMatcher(name) == null;
    }

    /**
     * 分卷是否完整：从第一卷起编号连续、后面没有断开的分卷；zip 分卷要有最后的 .zip，
     * 7-Zip 分卷除最后一卷外大小相同
     */
    public static boolean checkCompressVolumeFile(String path) {
        File file = new File(path);
        Matcher m = volumeMatcher(file.getName());
        if (m == null) {
            // A name that is not a volume counts as complete when the file exists.
            return file.isFile();
        }
        File dir = file.getAbsoluteFile().getParentFile();
        // Part names are rebuilt with the same zero padding: for "x.zip.002" the format is
        // "%s%03d%s", giving "x.zip.001", "x.zip.002" and so on.
        String format = "%s%0" + m.group(2).length() + "d%s";
        int count = 0;
        long firstSize = -1, lastSize = -1;
        // Counts consecutive parts from 1 upward; count ends as the last number found.
        for (int i = 1; ; i++) {
            File part = new File(dir, String.format(Locale.US, format, m.group(1), i, m.group(3)));
            if (!part.isFile()) {
                break;
            }
            // firstSize is the size of part 1. For 7-Zip volumes, a later part fails the set if it
            // is larger than part 1 or follows a shorter part.
            if (firstSize == -1) {
                firstSize = part.length();
            } else if (m.pattern() == VOLUMES[0] && (lastSize != firstSize || part.length() > firstSize)) {
                // only the last 7-Zip part may be shorter
                return false;
            }
            lastSize = part.length();
            count = i;
        }
        // The opened part must lie within the run: opening "x.z03" while only "x.z01" exists gives
        // count 1 and false.
        if (count < Integer.parseInt(m.group(2))) {
            return false;
        }
        // A matching part numbered past the run means a gap: parts 1, 2 and 4 give count 2 and
        // then fail on 4.
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            Matcher other = m.pattern().matcher(names[i]);
            if (other.matches() && other.group(1).equals(m.group(1)) && other.group(3).equals(m.group(3))
                    && Integer.parseInt(other.group(2)) > count) {
                return false;
            }
        }
        if (m.pattern() == VOLUMES[1]) {
            String prefix = m.group(1);
            // A zip set must end with the plain .zip file: the prefix "x.z" becomes "x.zip".
            return new File(dir, prefix.substring(0, prefix.length() - 1) + "zip").isFile();
        }
        return true;
    }

    private static Matcher volumeMatcher(String name) {
        for (Pattern pattern : VOLUMES) {
            Matcher m = pattern.matcher(name);
            if (m.matches()) {
                return m;
            }
        }
        return null;
    }

    /**
     * 把待压缩文件路径写入 7z 列表文件，一行一个（UTF-8）
     */
    public static void writeCompressFileList(String[] paths) {
        // The list file is overwritten on each call; a write error is printed and not rethrown.
        File listFile = new File(CompressConstant.Z_COMMAND_FILE_PATH);
        listFile.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(listFile), "UTF-8")) {
            for (String path : paths) {
                writer.write(path);
                writer.write("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
