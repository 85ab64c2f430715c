package com.evnotec.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.evnotec.library.utils.PreferenceCache;

import java.util.Locale;

/**
 * App language, kept in the "Language" preference: 1 English, 2 simplified Chinese. Until one is
 * chosen it follows the system locale.
 */
public class MultiLanguageUtil {
    public static final int ENGLISH = 1;
    public static final int SIMPLIFIED_CHINESE = 2;
    private static final String KEY = "Language";
    private static MultiLanguageUtil instance;

    /**
     * Synchronized so two threads calling first cannot create two instances.
     */
    public static synchronized MultiLanguageUtil getInstance() {
        if (instance == null) instance = new MultiLanguageUtil();
        return instance;
    }

    public int getLanguageType(Context context) {
        // Only the language part is checked, so every zh locale, traditional included, defaults to
        // simplified Chinese.
        int def = Locale.getDefault().getLanguage().equals("zh") ? SIMPLIFIED_CHINESE : ENGLISH;
        // The default applies only while no choice is stored.
        return PreferenceCache.getInt(context, KEY, def);
    }

    public Locale getLanguageLocale(Context context) {
        // Any stored value other than 2 gives English.
        return getLanguageType(context) == SIMPLIFIED_CHINESE ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
    }

    /** Stores the choice and applies it at once. */
    public void updateLanguage(Context context, int languageType) {
        PreferenceCache.putInt(context, KEY, languageType);
        setConfiguration(context);
    }

    /** Applies the stored language to the resources of the context and of the app. */
    public void setConfiguration(Context context) {
        Locale locale = getLanguageLocale(context);
        // Both are updated, since the activity and the application each hold their own
        // configuration.
        for (Context c : new Context[]{context, context.getApplicationContext()}) {
            Resources res = c.getResources();
            Configuration config = res.getConfiguration();
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
