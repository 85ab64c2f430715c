/*
 * Reads bootloader records from an SQLite file on external storage, chosen by release channel or,
 * in developer mode, by a path cached in preferences. Each query opens the database through
 * openDatabase and joins software, controller and splash rows, filtered by controller name and
 * splash title. It closes the database in a finally block, so no connection outlives a call. A
 * matching blob is passed with its version string to Util.parse, and that result is returned
 * unchanged. compareVersions does not use the database and orders dotted numeric version strings.
 */
package com.evnotec.library.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.evnotec.library.bean.Database;
import com.evnotec.library.help.Common;
import com.hobbywing.jni.Util;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BootloaderDatabase {
    /**
     * Built once when the class loads; each default database file name is appended to this
     * directory, which ends with a slash.
     */
    private static String databaseDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/evnotec/Database/";

    private Context context;

    @SuppressLint("StaticFieldLeak")
    private static BootloaderDatabase instance;

    private BootloaderDatabase(Context context){
        this.context = context;
    }

    /**
     * The context passed on the first call is kept for the life of the process; contexts passed on
     * later calls are ignored.
     */
    public static BootloaderDatabase getInstance(Context context) {
        if(instance == null) {
            instance = new BootloaderDatabase(context);
        }
        return instance;
    }

    /**
     * Copies an asset to toLocation in 8 KB chunks after creating the file; any failure is logged
     * and swallowed, so callers cannot tell success from failure.
     */
    public void copyAssetToFile(String assetName,String toLocation){
        try {
            InputStream input = this.context.getAssets().open(assetName);
            com.blankj.utilcode.util.FileUtils.createOrExistsFile(toLocation);
            OutputStream output = new FileOutputStream(toLocation);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            output.flush();
            output.close();
            input.close();
        } catch ( Exception e) {
            EvnotecLog.error("copy to sdcard error.");
            e.printStackTrace();
        }
    }

    private SQLiteDatabase openDatabase(String channel){
        SQLiteDatabase database = null;
        SQLiteDatabase.releaseMemory();
        try {
            // In developer mode the channel is ignored and the path comes from the cached Database
            // object, falling back to the default file in databaseDir.
            if(Common.isDeveloperMode(this.context)){
                // developer mode may point to a custom database file stored in preferences
                Database dbConfig=(Database)PreferenceCache.getObject(context,"Database");
                if(dbConfig==null){
                    dbConfig =  new Database(databaseDir,"exwayboard.db3");
                }
                database = SQLiteDatabase.openDatabase(dbConfig.getFilePath() + dbConfig.getFileName(), null, 17);
            }else{
                String DatabaseFile;
                // Only "beta" selects a different file, and every other channel, including empty,
                // uses the default; a null channel throws inside the try, so the method returns
                // null.
                switch (channel){
                    case "beta":
                        DatabaseFile = databaseDir + "exwayboard_text.db3";
                        break;
                    default:
                        DatabaseFile = databaseDir + "exwayboard.db3";
                        break;
                }
                database = SQLiteDatabase.openDatabase(DatabaseFile, null, 17);
            }

        } catch (Exception e) {
            // Open failures end here with a null return, which each query turns into a null
            // result.
            EvnotecLog.error("打开数据库失败");
            EvnotecLog.error(e.getMessage());
        }
        return database;
    }

    /**
     * Returns null when the database cannot be opened and an empty list when no row matches;
     * versions come newest key first, and a query error keeps the rows read before it.
     */
    public ArrayList<String> queryVersions(String channel,String title, String controllerName) {
        ArrayList<String> versions = new ArrayList<>();
        SQLiteDatabase database = openDatabase(channel);
        if(database==null){
            return null;
        }
        try {
            String sql = "select a.key, a.bootloader_version, a.version from software a left join controller b on a.controller_key=b.key left join splash c on b.splash_key=c.key where b.name=? and c.title=? order by a.key desc";
            String[] args = new String[]{controllerName, title};
            Cursor cursor = database.rawQuery(sql, args);

            while(cursor.moveToNext()) {
                String version = cursor.getString(cursor.getColumnIndex("version"));
                versions.add(version);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            database.close();
        }


        return versions;
    }

    public byte[][] queryBootloader(String channel,String title, String controllerName,String version) {
        byte[][] result = null;
        SQLiteDatabase database = openDatabase(channel);
        if(database==null){
            return result;
        }
        try {
            String sql = "select a.version, a.bootloader from software a left join controller b on a.controller_key=b.key left join splash c on b.splash_key=c.key where b.name=? and c.title=? and a.version=? order by a.key desc";
            String[] args = new String[]{controllerName, title,version};
            Cursor cursor = database.rawQuery(sql, args);

            // The result is built only when exactly one row matches; two rows for the same
            // version, like no rows, leave result null.
            if(cursor.moveToFirst() && cursor.getCount() == 1) {
                String Version = cursor.getString(cursor.getColumnIndex("version"));
                byte[] bootloader = cursor.getBlob(cursor.getColumnIndex("bootloader"));
                byte[] outFlag = new byte[1];
                result = Util.parse(bootloader, Version, outFlag);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            database.close();
        }


        return result;
    }

    public byte[][] queryLatestBootloader(String channel,String title, String controllerName) {
        byte[][] result = null;
        SQLiteDatabase database = openDatabase(channel);
        if(database==null){
            return result;
        }
        try {
            String sql = "select a.version, a.bootloader from software a left join controller b on a.controller_key=b.key left join splash c on b.splash_key=c.key where b.name=? and c.title=? order by a.key desc";
            String[] args = new String[]{controllerName, title};
            Cursor cursor = database.rawQuery(sql, args);

            // The newest row comes first.
            if(cursor.moveToFirst()) {
                String Version = cursor.getString(cursor.getColumnIndex("version"));
                byte[] bootloader = cursor.getBlob(cursor.getColumnIndex("bootloader"));
                byte[] outFlag = new byte[1];
                result = Util.parse(bootloader, Version, outFlag);
            }

            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            database.close();
        }


        return result;
    }

   // returns 1 if version1 is newer, -1 if version2 is newer, 0 if equal
   public int compareVersions(String version1, String version2) {
        if (version1.equals(version2)) {
            return 0;
        }
        String[] verTag1 = version1.split("\\.");
        String[] verTag2 = version2.split("\\.");
        EvnotecLog.debug("version1 Array == " + verTag1.length);
        EvnotecLog.debug("version2 Array == " + verTag2.length);
        int index = 0;
        int minLen = Math.min(verTag1.length, verTag2.length);
        int diff = 0;
       EvnotecLog.debug("verTag2 = 2222 =" + verTag1[0]);
        // Stops at the first differing part, leaving diff nonzero, or after minLen equal parts
        // with diff zero. For "1.10" against "1.9" the first parts match, then 10 - 9 = 1, so the
        // method returns 1. A part that is not an int throws NumberFormatException.
        while (index < minLen && (diff = Integer.parseInt(verTag1[index]) - Integer.parseInt(verTag2[index])) == 0) {
            index++;
        }
        if (diff == 0) {
            for (int i = index; i < verTag1.length; i++) {
                if (Integer.parseInt(verTag1[i]) > 0) {
                    return 1;
                }
            }

            for (int i = index; i < verTag2.length; i++) {
                if (Integer.parseInt(verTag2[i]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else {
            return diff > 0 ? 1 : -1;
        }
    }
}
