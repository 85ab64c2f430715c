// Stands in for TakePhoto's (jph) permission.PermissionManager, which no registry here serves.
package com.jph.takephoto.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;

import java.util.ArrayList;
import java.util.List;

/** Runtime permissions for TakePhoto calls: the camera ones need camera and storage, gallery ones storage. */
public class PermissionManager {
    private static final int REQUEST_CODE = 0x3100;

    /**
     * The library's enum also has ONLY_CAMERA_DENIED and ONLY_STORAGE_DENIED; this stub gives
     * plain DENIED for any refusal.
     */
    public enum TPermissionType { GRANTED, DENIED, WAIT, NOT_NEED }

    private static String[] needed(String methodName) {
        if (methodName.startsWith("onPickFromCapture")) {
            return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        if (methodName.startsWith("onPickFrom")) {
            return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return new String[0];
    }

    /** GRANTED or NOT_NEED: go ahead. WAIT: the missing ones were requested from the fragment. */
    public static TPermissionType checkPermission(TContextWrap contextWrap, java.lang.reflect.Method method) {
        String[] perms = needed(method.getName());
        if (perms.length == 0) {
            return TPermissionType.NOT_NEED;
        }
        List<String> missing = new ArrayList<>();
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(contextWrap.getActivity(), p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            return TPermissionType.GRANTED;
        }
        contextWrap.getFragment().requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        return TPermissionType.WAIT;
    }

    /** GRANTED or DENIED for the answer to checkPermission's request; NOT_NEED for other requests. */
    public static TPermissionType onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return TPermissionType.NOT_NEED;
        }
        if (grantResults.length == 0) {
            return TPermissionType.DENIED;
        }
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return TPermissionType.DENIED;
            }
        }
        return TPermissionType.GRANTED;
    }

    /** GRANTED runs the held-back call; DENIED reports a failed take. */
    public static void handlePermissionsResult(Activity activity, TPermissionType type, InvokeParam invokeParam,
                                               TakePhoto.TakeResultListener listener) {
        if (type == TPermissionType.GRANTED && invokeParam != null) {
            try {
                invokeParam.getMethod().invoke(invokeParam.getTarget(), invokeParam.getArgs());
            } catch (Exception e) {
                listener.takeFail(TResult.of(null), e.toString());
            }
        } else if (type == TPermissionType.DENIED) {
            listener.takeFail(TResult.of(null), "permission denied");
        }
    }
}
