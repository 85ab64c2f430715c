/*
 * Static helpers for the library: starting and stopping EvnotecService, passing command messages
 * between activity and service, and small string, file-name, byte-buffer and package checks. Each
 * public sendtoActivity or sendtoService overload only picks the action, "toActivity" or
 * "toService", and forwards to a private broadcast overload. That overload puts ACTION_COMMAND,
 * usually ACTION_STATE (or ACTION_ID and ACTION_POS) and ACTION_DATA into an Intent and sends it
 * through LocalBroadcastManager. A receiver must register for that action and read ACTION_DATA
 * with the same type the sender put in. The remaining methods work on their arguments alone.
 */
package com.evnotec.library.help;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evnotec.library.EvnotecService;
import com.evnotec.library.R;
import com.evnotec.library.data.BleDevice;
import com.evnotec.library.utils.PreferenceCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Common {
    private static final String TAG = "Common";

    /********************************************************
     *      constant
     ********************************************************/
    public static final String PN_WECHAT = "com.tencent.mm";
    /**
     * Application package ids, in the string form that isInstalled compares against installed
     * package names.
     */
    public static final String PN_QQ = "com.tencent.mobileqq";
    public static final String PN_WEIBO = "com.sina.weibo";
    public static final String PN_TWITTER = "com.twitter.android";
    public static final String PN_FACEBOOK = "com.facebook.katana";
    public static final String PN_INSTAGRAM = "com.instagram.android";

    /**
     * Two base addresses that end in '/', so a relative endpoint path can be appended directly.
     */
    public static final String api_url_1 = "https://www.vendor.example/index.php/";
    public static final String api_url_2 = "https://api.vendor.example/";

    /**
     * Not final, so the database file name can be reassigned at runtime.
     */
    public static String dbName = "EVNOTEC_X1_RELEASE_20180410.db3";

    /**
     * Distinct int codes 0 through 5 that name status kinds as plain ints.
     */
    public static final int LOADING = 0;
    public static final int CONNECTING = 1;
    public static final int DISCONNECTING = 2;
    public static final int SENDING = 3;
    public static final int LOGGING = 4;
    public static final int DOWNLOADING = 5;

    /**
     * Codes 1 to 4; declaration order differs from numeric order, because
     * ACCELERATE_DECELERATE_INTERPOLATOR is 1 but comes last.
     */
    public static final int LINEAR_INTERPOLATOR = 2;
    public static final int ACCELERATE = 3;
    public static final int DECELERATE = 4;
    public static final int ACCELERATE_DECELERATE_INTERPOLATOR = 1;

    /**
     * Consecutive type codes 0 to 10; a new type needs an unused number to stay distinguishable
     * from the others.
     */
    public static final int TYPE_EMPTY = 0;
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_SW_SB = 2;
    public static final int TYPE_SW = 3;
    public static final int TYPE_NS = 4;
    public static final int TYPE_VSB = 5;
    public static final int TYPE_SW_SB_B = 6;
    public static final int TYPE_SB = 7;
    public static final int TYPE_FIRMWARE = 8;
    public static final int TYPE_BRIDGE = 9;
    public static final int TYPE_LIGHT = 10;

    /********************************************************
     *      back to service, send to service
     ********************************************************/
    public static void startServer(Context context) {
        // From Android O on, startForegroundService is used, and the platform then requires
        // EvnotecService to call startForeground shortly after it starts or the app gets an error;
        // earlier versions use plain startService.
        Intent intent = new Intent(context, EvnotecService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopServer(Context context) {
        Intent intent = new Intent(context, EvnotecService.class);
        // Started services are not reference counted, so one stopService call stops the service
        // however many times startServer ran, unless a client is still bound.
        context.stopService(intent);
    }

    /**
     * Command-only form: sends state 0 and, through the four-argument broadcast, an empty string
     * as ACTION_DATA.
     */
    public static void sendtoActivity(Context context, int command) {
        Common.broadcast(context, "toActivity", command, 0);
    }

    public static void sendtoActivity(Context context, int command, int state) {
        Common.broadcast(context, "toActivity", command, state);
    }

    public static void sendtoActivity(Context context, int command, int state, String data) {
        Common.broadcast(context, "toActivity", command, state, data);
    }

    public static void sendtoActivity(Context context, int command, int state, String data, String type) {
        Common.broadcast(context, "toActivity", command, state, data, type);
    }

    /**
     * A String argument selects the String overload instead of this one, because String is the
     * more specific Serializable type; either way the value lands under ACTION_DATA.
     */
    public static void sendtoActivity(Context context, int command, int state, Serializable data) {
        Common.broadcast(context, "toActivity", command, state, data);
    }

    /**
     * The array forms (float[] here, int[] below) send no ACTION_STATE, so a receiver that reads
     * it gets its own default value.
     */
    public static void sendtoActivity(Context context, int command, float[] data) {
        Common.broadcast(context, "toActivity", command, data);
    }

    public static void sendtoActivity(Context context, int command, int state, byte data) {
        Common.broadcast(context, "toActivity", command, state, data);
    }

    public static void sendtoActivity(Context context, int command, int state, float data) {
        Common.broadcast(context, "toActivity", command, state, data);
    }

    public static void sendtoActivity(Context context, int command, int[] data) {
        Common.broadcast(context, "toActivity", command, data);
    }

    public static void sendtoActivity(Context context, int command, int state, byte[] data) {
        Common.broadcast(context, "toActivity", command, state, data);
    }

    public static void sendtoActivity(Context context, int command, int state, Object[] data) {
        Common.broadcast(context, "toActivity", command, state, data);
    }

    public static void sendtoActivity(Context context, int command, int state, boolean data) {
        Common.broadcast(context, "toActivity", command, state, data);
    }

    public static void sendtoActivity(Context context, int command, int state, List<List<Map<String, String>>> data) {
        Common.broadcast(context, "toActivity", command, state, data);
    }

    public static void sendtoActivity(Context context, int command, int state, BleDevice data) {
        Common.broadcast(context, "toActivity", command, state, data);
    }

    /**
     * Carries a target id and position with a float value; ACTION_ID and ACTION_POS take the place
     * of ACTION_STATE.
     */
    public static void sendtoActivity(Context context, int command, int id, int pos, float data) {
        Common.broadcast(context, "toActivity", command, id, pos, data);
    }

    /**
     * Service-bound counterparts of the sendtoActivity overloads, sent with action "toService";
     * unlike the activity side, no form here sends an ACTION_TYPE string.
     */
    public static void sendtoService(Context context, int command) {
        Common.broadcast(context, "toService", command, 0);
    }

    public static void sendtoService(Context context, int command, int state) {
        Common.broadcast(context, "toService", command, state);
    }

    public static void sendtoService(Context context, int command, int state, String data) {
        Common.broadcast(context, "toService", command, state, data);
    }

    public static void sendtoService(Context context, int command, int state, Serializable data) {
        Common.broadcast(context, "toService", command, state, data);
    }

    public static void sendtoService(Context context, int command, int state, byte data) {
        Common.broadcast(context, "toService", command, state, data);
    }

    public static void sendtoService(Context context, int command, int state, float data) {
        Common.broadcast(context, "toService", command, state, data);
    }

    public static void sendtoService(Context context, int command, float[] data) {
        Common.broadcast(context, "toService", command, data);
    }

    public static void sendtoService(Context context, int command, int[] data) {
        Common.broadcast(context, "toService", command, data);
    }

    public static void sendtoService(Context context, int command, int state, byte[] data) {
        Common.broadcast(context, "toService", command, state, data);
    }

    public static void sendtoService(Context context, int command, int state, Object[] data) {
        Common.broadcast(context, "toService", command, state, data);
    }

    public static void sendtoService(Context context, int command, int state, boolean data) {
        Common.broadcast(context, "toService", command, state, data);
    }

    public static void sendtoService(Context context, int command, int state, List<List<Map<String, String>>> data) {
        Common.broadcast(context, "toService", command, state, data);
    }

    public static void sendtoService(Context context, int command, int state, BleDevice data) {
        Common.broadcast(context, "toService", command, state, data);
    }

    public static void sendtoService(Context context, int command, int id, int pos, float data) {
        Common.broadcast(context, "toService", command, id, pos, data);
    }

    /**
     * Fills ACTION_DATA with "" so a receiver that reads it as a String gets empty text rather
     * than null.
     */
    private static void broadcast(Context context, String action, int command, int state) {
        Common.broadcast(context, action, command, state, "");
    }

    /**
     * Only receivers registered with LocalBroadcastManager for this action string inside this
     * process get the Intent. sendBroadcast returns at once and delivery happens later on the main
     * thread, so the receiver may not have run when this method returns.
     */
    private static void broadcast(Context context, String action, int command, int state, String data) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("ACTION_COMMAND", command);
        intent.putExtra("ACTION_STATE", state);
        intent.putExtra("ACTION_DATA", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same as the String form plus an ACTION_TYPE string, which only sendtoActivity reaches.
     */
    private static void broadcast(Context context, String action, int command, int state, String data, String type) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("ACTION_COMMAND", command);
        intent.putExtra("ACTION_STATE", state);
        intent.putExtra("ACTION_DATA", data);
        intent.putExtra("ACTION_TYPE", type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void broadcast(Context context, String action, int command, int state, Serializable data) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("ACTION_COMMAND", command);
        intent.putExtra("ACTION_STATE", state);
        intent.putExtra("ACTION_DATA", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void broadcast(Context context, String action, int command, int state, byte data) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("ACTION_COMMAND", command);
        intent.putExtra("ACTION_STATE", state);
        intent.putExtra("ACTION_DATA", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void broadcast(Context context, String action, int command, int state, float data) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("ACTION_COMMAND", command);
        intent.putExtra("ACTION_STATE", state);
        intent.putExtra("ACTION_DATA", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void broadcast(Context context, String action, int command, float[] data) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("ACTION_COMMAND", command);
        intent.putExtra("ACTION_DATA", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void broadcast(Context context, String action, int command, int[] data) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("ACTION_COMMAND", command);
        intent.putExtra("ACTION_DATA", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void broadcast(Context context, String action, int command, int state, byte[] data) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("ACTION_COMMAND", command);
        intent.putExtra("ACTION_STATE", state);
        intent.putExtra("ACTION_DATA", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Java arrays implement Serializable, so Intent stores this Object[] through its Serializable
     * putExtra overload.
     */
    private static void broadcast(Context context, String action, int command, int state, Object[] data) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("ACTION_COMMAND", command);
        intent.putExtra("ACTION_STATE", state);
        intent.putExtra("ACTION_DATA", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void broadcast(Context context, String action, int command, int state, boolean data) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("ACTION_COMMAND", command);
        intent.putExtra("ACTION_STATE", state);
        intent.putExtra("ACTION_DATA", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * List is not statically Serializable, so the cast selects putExtra's Serializable overload;
     * at run time it throws ClassCastException if the list's class does not implement Serializable
     * (ArrayList does).
     */
    private static void broadcast(Context context, String action, int command, int state, List<List<Map<String, String>>> data) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("ACTION_COMMAND", command);
        intent.putExtra("ACTION_STATE", state);
        intent.putExtra("ACTION_DATA", (Serializable) data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void broadcast(Context context, String action, int command, int state, BleDevice data) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("ACTION_COMMAND", command);
        intent.putExtra("ACTION_STATE", state);
        intent.putExtra("ACTION_DATA", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void broadcast(Context context, String action, int command, int id, int pos, float data) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("ACTION_COMMAND", command);
        intent.putExtra("ACTION_ID", id);
        intent.putExtra("ACTION_POS", pos);
        intent.putExtra("ACTION_DATA", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /********************************************************
     *      get file name from full path
     ********************************************************/
    public static String getFileFullName(String fullPath) {
        // Rebuilds "name.extension" from the part after the last '/'. For "/fw/v2/a.bin", slashPos
        // is 6 and dotPos is 8, which gives name "a", extension "bin" and the result "a.bin". With
        // no '/' at all, both branches return null.
        String fileName = null;
        String name = null, extension = null;
        int slashPos = fullPath.lastIndexOf("/");
        int dotPos = fullPath.lastIndexOf(".");
        // No dot after the last '/': the file name has no extension and is returned whole.
        if (dotPos <= slashPos) return slashPos != -1 ? fullPath.substring(slashPos + 1) : null;

        name = fullPath.substring(slashPos + 1, dotPos);
        extension = fullPath.substring(dotPos + 1, fullPath.length());
        if (slashPos != -1) fileName = String.format(Locale.getDefault(), "%s.%s", name, extension);
        return fileName;
    }

    /********************************************************
     *      memory compare
     ********************************************************/
    public static boolean memcmp(byte[] buf1, byte[] buf2, int size) {
        // When the pointer is NULL
        if (null == buf1 && null == buf2) return true;
        if (null == buf1 || null == buf2) return false;
        // Two buffer same
        if (buf1 == buf2) return true;
        // A buffer that ends before size differs from a longer one there.
        if ((buf1.length < size || buf2.length < size) && buf1.length != buf2.length) return false;
        // Compares at most size bytes and stops early at the end of the shorter buffer: {1,2,3}
        // and {1,2,4} with size 2 compare two bytes and give true. Buffers of equal length shorter
        // than size compare their whole length, and a size of 0 or less compares nothing and gives
        // true.
        boolean bSame = true;

        for (int i = 0; i < buf1.length && i < buf2.length && i < size; i++) {
            if (buf1[i] != buf2[i]) {
                bSame = false;
                break;
            }
        }
        return bSame;
    }

    /**
     * ColorStateList uses the first state set that matches. {-state_checked} means not checked, so
     * unchecked views get unchecked_color and checked views fall through to checked_color. The
     * colors array must stay in the same order as states.
     */
    public static ColorStateList getColorStateList(Context context) {
        int[][] states = {{-android.R.attr.state_checked}, {android.R.attr.state_checked}};
        int[] color = {context.getResources().getColor(R.color.unchecked_color),
                context.getResources().getColor(R.color.checked_color)};
        return new ColorStateList(states, color);
    }

    /********************************************************
     *      convert
     ********************************************************/
    public static String stringFilter(String str)throws PatternSyntaxException{
        // Keep only letters, digits, underscore, hyphen, dot and space
        String   regEx  =  "[^a-zA-Z0-9_\\-. ]";
        // The pattern is compiled again on every call; after removal, trim drops leading and
        // trailing spaces, so " Ev-1#x " becomes "Ev-1x".
        Pattern p   =   Pattern.compile(regEx);
        Matcher m   =   p.matcher(str);
        return   m.replaceAll("").trim();
    }

    /**
     * Pads single digits to two characters: 7 gives "07", while 10 and above are returned
     * unchanged.
     */
    public static String dataLong(int data) {
        if (data >= 0x0a) {
            return String.valueOf(data);
        } else {
            return "0" + String.valueOf(data);
        }
    }

    public static String getFileNameFromUrl(String url){
        String fileName = null;
        //通过 ‘？’ 和 ‘／’ 判断文件名
        int typeIndex = url.lastIndexOf('?');
        // Takes the name between the '?' and the last '/' before it. For "/x/doc.pdf?v=2", '?' is
        // at 10 and the '/' before it is at 2, which gives "doc.pdf". A '?' at index 0 or 1, or no
        // '?', falls to the else branch, which takes everything after the last '/'.
        if(typeIndex > 1){
            fileName = url.substring(url.lastIndexOf('/', typeIndex) + 1,typeIndex);
        }else{
            fileName = url.substring(url.lastIndexOf('/') + 1);
        }

        // An empty name, as from a path ending in '/', is replaced by a random UUID with ".pdf"
        // appended, so the result is never blank.
        if("".equals(fileName.trim())){
            UUID uuid = UUID.randomUUID();
            fileName = uuid + ".pdf";
        }
        return fileName;
    }

    /**
     * Returns "" when the package manager cannot find this app's own package; the exception is
     * printed, not rethrown.
     */
    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * Gathers the name of every package the manager returns, then checks membership; a null list
     * leaves the names empty, so the result is false.
     */
    public static boolean isInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        List<String> pName = new ArrayList<String>();//用于存储所有已安装程序的包名
        //从pinfo中将包名字逐一取出，压入pName list中
        if(pinfo != null){
            for(int i = 0; i < pinfo.size(); i++){
                pName.add(pinfo.get(i).packageName);
            }
        }
        return pName.contains(packageName);
    }

    /**
     * True when the FLAG_DEBUGGABLE bit is set in this app's flags, which comes from the
     * manifest's debuggable setting.
     */
    public static boolean isApkDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Reads the "Developer Mode" preference through PreferenceCache, with false as the default.
     */
    public static boolean isDeveloperMode(Context context) {
        return PreferenceCache.getBoolean(context, "Developer Mode", false);
    }

    /**
     * Any other code returns "".
     */
    public static String getModeName(byte data) {
        String modeName = "";
        // Case labels must be compile-time constants assignable to byte, so each Constant mode
        // value has to fit in a byte; the name of the matching label is returned as text.
        switch (data) {
            case Constant.MODE_RC_BOOT:
                modeName = "MODE_RC_BOOT";
                break;
            case Constant.MODE_RCVR_BOOT:
                modeName = "MODE_RCVR_BOOT";
                break;
            case Constant.MODE_RCVR_FAIL:
                modeName = "MODE_RCVR_FAIL";
                break;
            case Constant.MODE_RCVR_SETTING:
                modeName = "MODE_RCVR_SETTING";
                break;
            case Constant.MODE_ESC_FIRST:
                modeName = "MODE_ESC_FIRST";
                break;
            case Constant.MODE_ESC_SECOND:
                modeName = "MODE_ESC_SECOND";
                break;
            default:
                break;
        }
        return modeName;
    }
}
