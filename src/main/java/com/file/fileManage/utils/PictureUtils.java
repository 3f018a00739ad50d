package com.file.fileManage.utils;

import com.file.fileManage.fileHelper.FileInfo;
import com.file.fileManage.fileHelper.FileInfoSection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
        List<FileInfo> sorted = new ArrayList<>(files);
        Collections.sort(sorted, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo o1, FileInfo o2) {
                return Long.compare(o2.getModifiedDate(), o1.getModifiedDate());
            }
        });
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String lastDay = null;
        for (FileInfo file : sorted) {
            String day = format.format(new Date(file.getModifiedDate()));
            if (!day.equals(lastDay)) {
                sections.add(new FileInfoSection(true, day));
                lastDay = day;
            }
            sections.add(new FileInfoSection(file));
        }
        return sections;
    }
}
