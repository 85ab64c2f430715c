/*
 * Checks that MultiLanguageUtil sets the application's resources locale from a language type it
 * stores, and reapplies the stored type after the configuration has been changed elsewhere. Type 2
 * gives simplified Chinese and type 1 gives English.
 */
package com.evnotec.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Configuration;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MultiLanguageUtilTest {

    @Test
    public void switchesTheResourcesLocaleAndRestoresTheStoredOne() {
        Application app = RuntimeEnvironment.getApplication();
        MultiLanguageUtil util = MultiLanguageUtil.getInstance();

        // The type is stored as well as applied, which getLanguageType reads back as 2.
        util.updateLanguage(app, 2);
        assertEquals(2, util.getLanguageType(app));
        assertEquals(Locale.SIMPLIFIED_CHINESE, app.getResources().getConfiguration().getLocales().get(0));

        util.updateLanguage(app, 1);
        assertEquals(Locale.ENGLISH, app.getResources().getConfiguration().getLocales().get(0));

        // a configuration change resets the locale; setConfiguration puts the stored one back
        Configuration config = app.getResources().getConfiguration();
        // German is set through updateConfiguration directly, so the stored type stays 1, and
        // setConfiguration must restore English.
        config.setLocale(Locale.GERMAN);
        app.getResources().updateConfiguration(config, null);
        util.setConfiguration(app);
        assertEquals(Locale.ENGLISH, app.getResources().getConfiguration().getLocales().get(0));
    }
}
