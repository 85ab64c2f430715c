// Stands in for TakePhoto's (jph) model.TImage, which no registry here serves.
package com.jph.takephoto.model;

/** A picture taken: the path of its file. */
public class TImage {
    private final String originalPath;

    private TImage(String originalPath) {
        this.originalPath = originalPath;
    }

    public static TImage of(String path) {
        return new TImage(path);
    }

    public String getOriginalPath() {
        return originalPath;
    }
}
