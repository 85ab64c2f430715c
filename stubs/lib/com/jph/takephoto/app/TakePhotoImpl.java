// Stands in for TakePhoto's (jph) app.TakePhotoImpl, which no registry here serves.
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts the camera or gallery from the fragment; on the result, puts the picture in the output
 * file, crops it centred to the asked aspect (keeping the picture as it is when it can't be
 * decoded), and reports that file.
 */
public class TakePhotoImpl implements TakePhoto {
    private static final int REQUEST_CAPTURE = 0x3101;
    private static final int REQUEST_GALLERY = 0x3102;
    private final Fragment fragment;
    private final TakeResultListener listener;
    private Uri outUri;
    private CropOptions crop;

    public TakePhotoImpl(Fragment fragment, TakeResultListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    /** Nothing to restore: a pick pending when the fragment is recreated is reported as failed. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        outUri = outPutUri;
        crop = options;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        start(intent, REQUEST_CAPTURE);
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        outUri = outPutUri;
        crop = options;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        start(intent, REQUEST_GALLERY);
    }

    private void start(Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) { // no camera or gallery app
            listener.takeFail(TResult.of(null), e.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_GALLERY) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.takeCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK || outUri == null) {
            listener.takeFail(TResult.of(null), "no picture");
            return;
        }
        File out = new File(outUri.getPath());
        try {
            if (requestCode == REQUEST_GALLERY) {
                Uri picked = data == null ? null : data.getData();
                if (picked == null) {
                    listener.takeFail(TResult.of(null), "no picture picked");
                    return;
                }
                copy(picked, out);
            }
            if (!out.isFile() || out.length() == 0) {
                listener.takeFail(TResult.of(null), "no picture at " + out);
                return;
            }
            cropInPlace(out);
        } catch (Exception e) {
            listener.takeFail(TResult.of(null), e.toString());
            return;
        }
        listener.takeSuccess(TResult.of(TImage.of(out.getAbsolutePath())));
    }

    private void copy(Uri from, File to) throws Exception {
        File dir = to.getParentFile();
        if (dir != null) dir.mkdirs();
        try (InputStream in = fragment.requireContext().getContentResolver().openInputStream(from);
             OutputStream os = new FileOutputStream(to)) {
            if (in == null) throw new java.io.FileNotFoundException(String.valueOf(from));
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                os.write(buf, 0, n);
            }
        }
    }

    /**
     * The library opens a crop screen, its own or the system's as withOwnCrop picks; this stub
     * never shows one and never reads withOwnCrop, but cuts the centre in code and rewrites the
     * file as JPEG at quality 90.
     */
    private void cropInPlace(File file) throws Exception {
        if (crop == null || crop.getAspectX() <= 0 || crop.getAspectY() <= 0) return;
        Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (src == null || src.getWidth() <= 0 || src.getHeight() <= 0) return; // kept uncropped
        int w = src.getWidth(), h = src.getHeight();
        int cw = Math.min(w, h * crop.getAspectX() / crop.getAspectY());
        int ch = Math.min(h, cw * crop.getAspectY() / crop.getAspectX());
        if (cw <= 0 || ch <= 0 || (cw == w && ch == h)) return;
        Bitmap cut = Bitmap.createBitmap(src, (w - cw) / 2, (h - ch) / 2, cw, ch);
        try (OutputStream os = new FileOutputStream(file)) {
            cut.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
    }
}
