/*
 * Checks four storage helpers on their own. BootloaderDatabase reads a database file the test
 * builds, Common's helpers take file names from download URLs, ControlData holds a packet of a set
 * length, and PreferenceCache stores an object and returns it.
 */
package com.evnotec.library.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.evnotec.library.help.Common;
import com.evnotec.library.help.ControlData;
import com.evnotec.library.help.Mileage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LibraryStorageTest {

    @Test
    public void bootloaderDatabaseFindsVersionsAndFirmware() throws Exception {
        // The folder is fixed when the class loads; Robolectric gives each test its own storage.
        Field dirField = BootloaderDatabase.class.getDeclaredField("databaseDir");
        dirField.setAccessible(true);
        File dir = new File((String) dirField.get(null));
        dir.mkdirs();
        byte[] fw1 = {1, 2, 3}, fw2 = {4, 5, 6, 7};
        // Layout, traced: length 3 as a big-endian int, fw1's 3 bytes, length 4, fw2's 4 bytes,
        // giving 4 + 3 + 4 + 4 = 15 bytes. queryLatestBootloader is expected to split it back into
        // the two images.
        byte[] blob = ByteBuffer.allocate(15).putInt(3).put(fw1).putInt(4).put(fw2).array();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "exwayboard.db3"), null);
        db.execSQL("create table splash (key integer, title text)");
        db.execSQL("create table controller (key integer, name text, splash_key integer)");
        db.execSQL("create table software (key integer, controller_key integer, version text, bootloader_version text, bootloader blob)");
        // Rows are joined by keys: splash key 1 is the controller's splash_key, and controller key
        // 1 is the software's controller_key. The query matches the splash title and the
        // controller name.
        db.execSQL("insert into splash values (?, ?)", new Object[]{1, "evnotec X1 Pro"});
        db.execSQL("insert into controller values (?, ?, ?)", new Object[]{1, "RX-HW1", 1});
        db.execSQL("insert into software values (?, ?, ?, ?, ?)", new Object[]{1, 1, "1.1.0", "1.0", blob});
        db.close();

        BootloaderDatabase database = BootloaderDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The one matching software row gives a single version.
        assertEquals(Collections.singletonList("1.1.0"), database.queryVersions("final", "evnotec X1 Pro", "RX-HW1"));
        byte[][] images = database.queryLatestBootloader("final", "evnotec X1 Pro", "RX-HW1");
        assertArrayEquals(fw1, images[0]);
        assertArrayEquals(fw2, images[1]);
    }

    // Download names: a file name without an extension after a dotted host, a query holding a slash.
    @Test
    public void downloadNamesComeFromTheLastPathSegment() {
        // The first name is a last segment with no extension. The second must cut the query off
        // before looking for the last slash, or the slash inside the query would be used.
        assertEquals("exwayboard", Common.getFileFullName("https://api.vendor.example/Uploads/database/exwayboard"));
        assertEquals("manual.zip", Common.getFileNameFromUrl("https://api.vendor.example/Uploads/manual.zip?dir=a/b"));
    }

    @Test
    public void controlDataTakesAPacketOfTheLengthSet() {
        ControlData slot = new ControlData();
        // The length is set before set is called. The last byte, 7, shows the full 32 bytes were
        // kept.
        slot.setLength(32);
        byte[] packet = new byte[32];
        packet[31] = 7;
        slot.set(packet, 0, 32);
        assertArrayEquals(packet, slot.getData());
    }

    @Test
    public void preferenceCacheKeepsAnObject() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed millisecond value lets equals compare the exact instant after the object is read
        // back by the same key.
        Date read = new Date(1500000000000L);
        PreferenceCache.putObject(app, "Mileage", new Mileage(12300, read));
        Mileage back = (Mileage) PreferenceCache.getObject(app, "Mileage");
        assertEquals(12300, back.getMileage());
        assertEquals(read, back.getDate());
    }
}
