package com.evnotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evnotec.host.ServerStandIn;
import com.hobbywing.jni.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/** The app's URLs, requested as the app does with xUtils, reach the server stand-in (stubs/hosts + its certificate). */
@RunWith(RobolectricTestRunner.class)
public class ServerWiringTest {

    @Before
    public void setUp() {
        x.Ext.init(RuntimeEnvironment.getApplication());
        ServerStandIn.start();
    }

    private static JSONObject post(String url, String... fields) throws Throwable {
        RequestParams params = new RequestParams(url);
        for (int i = 0; i < fields.length; i += 2) params.addBodyParameter(fields[i], fields[i + 1]);
        return JSON.parseObject(x.http().postSync(params, String.class));
    }

    @Test
    public void signUpThenLoginAcrossTheAppsHosts() throws Throwable {
        JSONObject code = post("https://api.rider-app.example/index.php/APP/User/getvalidate?", "email", "rider@mail.example");
        String emailCode = code.getJSONObject("data").getString("emailcode");
        JSONObject signUp = post("https://api.rider-app.example/index.php/APP/User/register?",
                "email", "rider@mail.example", "password", "secret123", "emailCode", emailCode);
        assertEquals(1, signUp.getIntValue("success"));
        JSONObject login = post("https://www.app-server.example/index.php/APP/User/login?",
                "email", "rider@mail.example", "password", "secret123");
        assertEquals(1, login.getIntValue("success"));
        assertEquals(signUp.getJSONObject("data").getString("id"), login.getJSONObject("data").getString("id"));
        assertEquals(0, post("https://www.app-vendor.example/index.php/APP/User/emailAppCheck?", "email", "rider@mail.example").getIntValue("success"));
    }

    @Test
    public void firmwareDatabaseHoldsOneRowPerBoardModule() throws Throwable {
        JSONObject version = JSON.parseObject(x.http().getSync(new RequestParams("https://api.vendor.example/app/getVersion?"), String.class))
                .getJSONObject("data").getJSONObject("version");
        RequestParams download = new RequestParams(version.getString("android_reource"));
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        download.setSaveFilePath(new File(dir, "database.zip").getPath());
        File db3 = new File(dir, "exwayboard.db3");
        try (InputStream in = new ZipInputStream(new java.io.FileInputStream(x.http().getSync(download, File.class)));
             FileOutputStream out = new FileOutputStream(db3)) {
            assertEquals("exwayboard.db3", ((ZipInputStream) in).getNextEntry().getName());
            in.transferTo(out);
        }
        // BootloaderDatabase.queryLatestBootloader, with the HARDWARE and CONTROLLER the board stand-in reports
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db3.getPath(), null, 17);
        String[][] modules = {{"RX-HW1", "evnotec X1 Pro"}, {"RC-HW1", "evnotec RC"}, {"ESC-HW1", "evnotec ESC"}};
        for (String[] module : modules) {
            Cursor cursor = database.rawQuery("select a.version, a.bootloader from software a left join controller b on a.controller_key=b.key left join splash c on b.splash_key=c.key where b.name=? and c.title=? order by a.key desc", module);
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(version.getString("version"), cursor.getString(0));
            byte[] flag = new byte[1];
            assertNotNull(Util.parse(cursor.getBlob(1), cursor.getString(0), flag));
            assertEquals(1, flag[0]);
            cursor.close();
        }
        database.close();
    }
}
