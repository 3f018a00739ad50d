package com.file.fileManage.utils;

import com.baidu.video.utils.TimeUtil;
import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PictureUtils {

    /**
     * Sorts the files newest first and puts a header row with the day ("yyyy-MM-dd") before each
     * day's files. Null gives an empty list.
     */
    public static List<FileInfoSection> pickGroup(List<FileInfo> files) {
        List<FileInfoSection> sections = new ArrayList<>();
        if (files == null) {
            return sections;
        }
        // Sorted on a copy, so the caller's list keeps its order. An empty list gives an empty
        // result.
        List<FileInfo> sorted = new ArrayList<>(files);
        Collections.sort(sorted, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo o1, FileInfo o2) {
                return Long.compare(o2.getModifiedDate(), o1.getModifiedDate());
            }
        });
        String lastDay = null;
        for (FileInfo file : sorted) {
            String day = TimeUtil.getTime("yyyy-MM-dd", file.getModifiedDate());
            // Since the list is sorted, files from the same day sit together and share one header.
            if (!day.equals(lastDay)) {
                sections.add(new FileInfoSection(true, day));
                lastDay = day;
            }
            sections.add(new FileInfoSection(file));
        }
        return sections;
    }
}
