// Stands in for TakePhoto's (jph) app.TakePhoto, which no registry here serves.
package com.jph.takephoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TResult;

/** Gets a picture from the camera or the gallery into a file, cropped as asked. */
public interface TakePhoto {
    void onCreate(Bundle savedInstanceState);

    /** The host fragment passes its activity results here. */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /** Camera picture, saved to outPutUri (a file Uri), then cropped. */
    void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options);

    /** Gallery picture, copied to outPutUri (a file Uri), then cropped. */
    void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options);

    interface TakeResultListener {
        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
