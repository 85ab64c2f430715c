/*
 * Stores primitives and whole serializable objects in one private SharedPreferences file.
 * serialize turns an object into Base64 text of its Java serialization, and deserialize turns it
 * back. The preferences handle is created from the first context passed in and reused afterwards.
 * The object methods hold a lock on the class, which also covers the shared timing fields they use
 * to log how long each conversion took; the primitive methods do not take that lock.
 */
package com.evnotec.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PreferenceCache {
    private static final String TAG = "PreferenceCache";
    private static SharedPreferences preferences;
    private static long startTimeMillis;
    private static long endTimeMillis;


    private static SharedPreferences getPreferences(Context context) {
        if(preferences == null) {
            preferences = context.getSharedPreferences("evnotec_sp_cache", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    /**
     * A missing key reads as the empty string, which deserialize turns into null; decoding and
     * stream errors are also caught here, so callers get null rather than an exception.
     */
    public static Object getObject(Context context, String key) throws Exception {
        synchronized(PreferenceCache.class) {
            Object result = null;
            try {
                startTimeMillis = System.currentTimeMillis();
                SharedPreferences prefs = getPreferences(context);
                result = deserialize(prefs.getString(key, ""));
                endTimeMillis = System.currentTimeMillis();
                EvnotecLog.debug("反序列化耗时为:" + (endTimeMillis - startTimeMillis));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putObject(Context context, String key, Object value) {

        synchronized (PreferenceCache.class) {
            // A null value also fails this check and throws.
            if(!(value instanceof Serializable)) {
                throw new IllegalArgumentException("the obj must implement Serializable");
            }

            startTimeMillis = System.currentTimeMillis();

            SharedPreferences.Editor editor = getPreferences(context).edit();
            String encoded = serialize(value);
            // serialize returns the empty string on failure; in that case nothing is written and
            // any earlier value for the key stays.
            if(!encoded.equals("")) {
                editor.putString(key, encoded);
                editor.apply();
                endTimeMillis = System.currentTimeMillis();
                EvnotecLog.debug("序列化耗时为:" + (endTimeMillis - startTimeMillis));
            }

        }

    }



    /**
     * Returns the empty string if writing fails, for example when a nested field does not
     * implement Serializable.
     */
    public static String serialize(Object obj) {
        String encoded = "";

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
            objectStream.writeObject(obj);
            encoded = new String(Base64.encode(byteStream.toByteArray(), Base64.NO_WRAP), "UTF-8");
            objectStream.flush();
            objectStream.close();
            byteStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return encoded;
    }

    /**
     * A null argument throws NullPointerException at the first check, and malformed Base64 is not
     * caught here; a missing class or a broken stream yields null.
     */
    public static Object deserialize(String encoded) {
        if(encoded.equals("")) {
            return null;
        } else {
            Object result = null;

            try {
                byte[] bytes = Base64.decode(encoded.getBytes("UTF-8"), Base64.NO_WRAP);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
                ObjectInputStream objectStream = new ObjectInputStream(byteStream);
                result = objectStream.readObject();
                byteStream.close();
                objectStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            return result;
        }
    }
}
