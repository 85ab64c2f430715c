// Stands in for TakePhoto's (jph) model.TResult, which no registry here serves.
package com.jph.takephoto.model;

/** The outcome of a take: the picture, or null when there is none. */
public class TResult {
    private final TImage image;

    private TResult(TImage image) {
        this.image = image;
    }

    public static TResult of(TImage image) {
        return new TResult(image);
    }

    public TImage getImage() {
        return image;
    }
}
