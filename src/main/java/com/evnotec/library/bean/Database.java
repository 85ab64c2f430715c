package com.evnotec.library.bean;

import java.io.Serializable;

/** Folder and file name of the firmware database chosen in developer mode. */
public class Database implements Serializable {
    /**
     * Keep at 1 while the fields stay compatible, so instances serialized earlier still
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String filePath;
    private final String fileName;

    public Database(String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileName() {
        return fileName;
    }
}
