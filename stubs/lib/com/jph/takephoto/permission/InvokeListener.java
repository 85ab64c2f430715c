// Stands in for TakePhoto's (jph) permission.InvokeListener, which no registry here serves.
package com.jph.takephoto.permission;

import com.jph.takephoto.model.InvokeParam;

/** Asked before each TakePhoto call; the call goes ahead unless the answer is WAIT or DENIED. */
public interface InvokeListener {
    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
