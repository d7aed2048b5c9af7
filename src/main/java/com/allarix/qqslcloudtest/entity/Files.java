package com.allarix.qqslcloudtest.entity;

import java.util.List;

/**
 * The media files the page hands the upload screen, parsed from {'Data': [...]}.
 */
public class Files {
    /**
     * Named Data to match the 'Data' key of the parsed JSON.
     */
    public List<File> Data;

    public List<File> getData() {
        return Data;
    }

    /**
     * One file: its name and "file:" path, its project and date (parts of its storage key), its
     * upload progress in percent (100 when uploaded) and size text "sent/total".
     */
    public static class File {
        /**
         * These names must match the page's JSON keys. Only end and size have setters, because
         * upload progress changes them after parsing.
         */
        private String name;
        private String fullPath;
        private String sign;
        /**
         * Percent uploaded; 100 marks a finished file.
         */
        private int end;
        private String size;
        private String start;
        private String lastModifiedDate;

        public String getName() {
            return name;
        }

        public String getFullPath() {
            return fullPath;
        }

        public String getSign() {
            return sign;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getStart() {
            return start;
        }

        public String getLastModifiedDate() {
            return lastModifiedDate;
        }
    }
}
