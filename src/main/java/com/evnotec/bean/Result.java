/*
 * Acts as an xUtils response parser for itself: parse turns the body text into the requested class
 * with fastjson, and checkResponse only logs.
 */
package com.evnotec.bean;

import com.alibaba.fastjson.JSON;
import com.evnotec.library.utils.EvnotecLog;

import java.lang.reflect.Type;

import org.xutils.http.annotation.HttpResponse;
import org.xutils.http.app.ResponseParser;
import org.xutils.http.request.UriRequest;

@HttpResponse(parser = Result.class)
public class Result implements ResponseParser {
    private int success;

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    @Override
    public void checkResponse(UriRequest uriRequest) throws Throwable {
        // Throws nothing, so no response is rejected at this step.
        EvnotecLog.debug("checkResponse");
    }

    @Override
    public Object parse(Type resultType, Class<?> resultClass, String result) throws Throwable {
        // resultType is ignored; only resultClass drives the fastjson mapping.
        return JSON.parseObject(result, resultClass);
    }
}
