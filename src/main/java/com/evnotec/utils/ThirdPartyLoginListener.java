package com.evnotec.utils;

import java.util.HashMap;

/**
 * Result of a ThirdPartyLogin, on the main thread; platformName is the ShareSDK platform name.
 */
public interface ThirdPartyLoginListener {
    /**
     * ThirdPartyLogin ignores the boolean results.
     */
    boolean onComplete(String platformName, HashMap<String, Object> userInfo);

    boolean onError(String platformName, Throwable throwable);
}
