// Stands in for OkGo 3 (lzy), which no registry here serves.
package com.lzy.okgo;

import com.lzy.okgo.request.GetRequest;

public class OkGo {
    /** A GET of url; nothing is sent until execute. */
    public static GetRequest get(String url) {
        return new GetRequest(url);
    }
}
