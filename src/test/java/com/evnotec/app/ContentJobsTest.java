/*
 * Drives the manual list, manual reading, FAQ and database-version jobs against ServerStandIn,
 * checking downloaded files, list text, toasts and dialogs. Each screen is reached through
 * openTile, which selects the tutorial tab, taps a tile by its child index and asserts which
 * fragment came up before returning that screen's list. Some tests stop the server or edit its
 * content, so serverBack restarts it after each test and the next one starts from its stored data.
 * The manuals folder is fixed in launch before the base class starts the app.
 */
package com.evnotec.app;

import static com.evnotec.app.NewsJobsTest.hasText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.bean.Version;
import com.evnotec.host.ServerStandIn;
import com.evnotec.library.utils.BootloaderDatabase;
import com.evnotec.library.utils.PreferenceCache;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

/** J24 manual download, J25 manual reading, J26 FAQ in both languages, J35 database update, and their error paths. */
public class ContentJobsTest extends AppTestBase {
    private File manuals;

    @Override
    @Before
    public void launch() {
        manuals = new File(Environment.getExternalStorageDirectory(), "boardapp/Manuals");
        super.launch();
    }

    @After
    public void serverBack() {
        ServerStandIn.stop(); // back as its data has it, after a test changed it
        ServerStandIn.start();
    }

    @Test
    public void manualListDownloadsEachManualAndOpensTheEnglishPage() {
        RecyclerView list = openTile(1, ManualListFragment.class);
        File pdf = new File(manuals, "X1 Pro Manual.pdf");
        // Both PDFs must exist before the checks below run; the zip that held them has to be gone
        // afterwards, so unpacking also removes the archive.
        waitFor("manuals unzipped", 15000, () -> pdf.exists() && new File(manuals, "Remote Guide.pdf").exists());
        assertFalse(new File(manuals, "X1 Pro Manual.zip").exists());
        // The date text comes from the server's manual entry.
        assertTrue(hasText(list, "2020-10-15"));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(1000);
        // Tapping the first row opens the PDF screen for the X1 Pro manual that was just unpacked.
        assertTrue(shown() instanceof ManualPdfFragment);
        PDFView pdfView = shown().getView().findViewById(R.id.pdfView);
        // the two-page manual is shown at its English page only
        assertEquals(1, pdfView.getPageCount());
        // PDFView keeps the page indexes it shows in a private field; reading it proves only the
        // page at index 1 is loaded, not merely that one page was counted.
        assertArrayEquals(new int[]{1}, ReflectionHelpers.getField(pdfView, "pages"));
    }

    @Test
    public void serverDownListsTheBundledManualAndOpeningItSaysFileNotExist() {
        // With the server down, the list falls back to the bundled entry dated 2024-01-01. Its
        // file was never downloaded, so opening it toasts file_not_exist instead of showing a PDF.
        ServerStandIn.stop();
        RecyclerView list = openTile(1, ManualListFragment.class);
        idle(3000);
        assertTrue(hasText(list, "2024-01-01"));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(500);
        assertTrue(hasText(ShadowToast.getLatestToast().getView(), app.getString(R.string.file_not_exist)));
    }

    @Test
    public void anEmptyManualListEndsTheLoading() {
        // Clearing the server's manual array makes the list request return nothing; the loading
        // dialog must still be dismissed, which the last assertion checks.
        ServerStandIn.start().content().getJSONArray("manual").clear();
        RecyclerView list = openTile(1, ManualListFragment.class);
        waitFor("the empty list", 10000, () -> list.getAdapter().getItemCount() == 0);
        idle(500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void faqInEnglishThenInChinese() {
        // Drops the entry at index 2 from the server's English FAQ before the screen loads it.
        ServerStandIn.start().content().getJSONObject("faq").getJSONArray("en").remove(2);
        RecyclerView list = openTile(2, FaqFragment.class);
        waitFor("english FAQ", 10000, () -> hasText(list, "01  How do I connect the board?"));
        // the server's second answer replaces the bundled one
        assertTrue(hasText(list, app.getString(R.string.answer_s, "Connect the board, then choose Firmware upgrade in the settings.")));

        // Language 2 selects Chinese; recreate builds a new activity, so the field is reassigned
        // before the tile is opened again on it.
        PreferenceCache.putInt(app, "Language", 2);
        controller.recreate();
        activity = controller.get();
        idle(1000);
        RecyclerView zh = openTile(2, FaqFragment.class);
        waitFor("chinese FAQ", 10000, () -> hasText(zh, "01  如何连接滑板？"));
    }

    @Test
    public void serverDownShowsTheBundledFaq() {
        // With the server stopped, the list shows the bundled question text, which differs from
        // the server's wording.
        ServerStandIn.stop();
        RecyclerView list = openTile(2, FaqFragment.class);
        idle(3000);
        assertTrue(hasText(list, "01  How do I connect my board?"));
    }

    @Test
    public void skateboardTabFetchesTheNewDatabase() throws Exception {
        // The stored version is read repeatedly until it reads 1.1.0; version() yields null while
        // nothing is stored, so the wait keeps going instead of throwing.
        waitFor("database version stored", 15000, () -> version() != null && "1.1.0".equals(version().getVersion()));
        // Exactly one release row, 1.1.0, must exist for this controller and hardware pair, so a
        // repeated fetch must not add a duplicate.
        assertEquals(Collections.singletonList("1.1.0"),
                BootloaderDatabase.getInstance(app).queryVersions("release", "evnotec X1 Pro", "RX-HW1"));
    }

    /**
     * Any failure while reading or casting the cached object counts as "not stored yet" and
     * returns null.
     */
    private Version.DataBean.VersionBean version() {
        try {
            return (Version.DataBean.VersionBean) PreferenceCache.getObject(app, "Version");
        } catch (Exception e) {
            return null;
        }
    }

    private RecyclerView openTile(int tile, Class<?> screen) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_tutorial);
        idle(500);
        RecyclerView tiles = shown().getView().findViewById(R.id.data_with_recycler_view);
        // tile is a child index among the laid-out tiles, not an adapter position, so it works
        // only for tiles already on screen.
        tiles.getChildAt(tile).performClick();
        idle(500);
        assertEquals(screen, shown().getClass());
        // The opened screen reuses the same list id, so this returns the new screen's list, not
        // the tile grid.
        return shown().getView().findViewById(R.id.data_with_recycler_view);
    }
}
