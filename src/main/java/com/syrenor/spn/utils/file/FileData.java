package com.syrenor.spn.utils.file;

import java.util.ArrayList;

/** The listing of the folder at {@link #path}. */
public class FileData {

    public ArrayList<FileInfo> fileInfos;
    public String searchKey;
    public String path;
    /** While true, the listing holds search results and is not refreshed for a folder. */
    public boolean searchingTag;

    public FileData(ArrayList<FileInfo> fileInfos, String searchKey, String path) {
        this.fileInfos = fileInfos;
        this.searchKey = searchKey;
        this.path = path;
    }
}
