package com.syrenor.spn.utils.file;

/** One row of a folder listing: a file or folder with the name shown for it. */
public class FileInfo {

    private final String name;
    private final String path;
    private final int type;
    private final String extra;
    private final boolean directory;

    public FileInfo(String name, String path, int type, String extra, boolean directory) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.extra = extra;
        this.directory = directory;
    }

    public String name() {
        return name;
    }

    public String path() {
        return path;
    }

    public boolean directory() {
        return directory;
    }
}
