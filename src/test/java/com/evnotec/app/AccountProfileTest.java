/*
 * Exercises avatar upload, profile edits and feedback through AccountTestBase helpers, checking
 * each result on ServerStandIn as well as on screen and in stored data. Profile rows are reached
 * by index: 0 is the avatar, 1 the nickname and 2 the residence.
 */
package com.evnotec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evnotec.bean.Datas;
import com.evnotec.host.ServerStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** J9 avatar, J10 nickname and residence, J11 feedback. */
public class AccountProfileTest extends AccountTestBase {
    @Test
    public void galleryPictureBecomesTheAvatar() throws Throwable {
        String email = newEmail();
        register(email, "secret123");
        logIn(email, "secret123");
        File picture = new File(app.getCacheDir(), "picked.jpg");
        // An 8×8 JPEG written with ImageIO; its bytes are read back to compare with what the
        // server received.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        byte[] jpeg = Files.readAllBytes(picture.toPath());

        row(0).findViewById(R.id.layout_other).performClick();
        idle(300);
        // The avatar row opens a popup, and its pick-photo button starts the gallery request
        // checked below.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Answers that request as if the user had picked the file.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        String old = onServer(email).getString("headerimg");
        // The upload is done once the server's headerimg differs from its value before the pick.
        waitFor("upload", 10000, () -> !old.equals(onServer(email).getString("headerimg")));
        String headerimg = onServer(email).getString("headerimg");
        // Equal byte for byte, so the picture reaches the server unchanged.
        assertArrayEquals(jpeg, ServerStandIn.start().file(headerimg));
        // The profile list and the stored account update after the upload, so they are polled
        // separately.
        waitFor("stored", 5000, () -> headerimg.equals(Datas.getInstance().profileList.get(0).getValue()));
        assertEquals(headerimg, stored().getHeaderimg());
    }

    @Test
    public void nicknameAndResidenceAreSaved() throws Throwable {
        String email = newEmail();
        register(email, "secret123");
        logIn(email, "secret123");
        // Each edit goes through EditFragment and back to the profile before the server is
        // checked.
        edit(1, "Night Rider");
        edit(2, "Shenzhen");
        assertEquals("Night Rider", onServer(email).getString("username"));
        assertEquals("Shenzhen", onServer(email).getString("address"));
        assertEquals("Night Rider", drawerName());
        String location = ((TextView) activity.findViewById(R.id.tv_location)).getText().toString();
        assertTrue(location.endsWith("Shenzhen"));
        assertFalse(location.contains("{ion-")); // the location icon, not its markup
        assertEquals("Shenzhen", ((TextView) row(2).findViewById(R.id.tv_value)).getText().toString());
    }

    @Test
    public void feedbackIsSentOnlyWithAValidEmail() {
        click(R.id.tv_feedback);
        assertTrue(shown() instanceof FeedbackFragment);
        type(R.id.content, "Brakes feel soft");
        send(R.string.email_empty);
        type(R.id.email, "not-an-email");
        send(R.string.email_format_error);
        String email = newEmail();
        type(R.id.email, email);
        // Counted just before the valid send, so exactly one new entry must appear.
        int before = ServerStandIn.start().feedback().size();
        send(R.string.feedback_success);
        assertEquals(before + 1, ServerStandIn.start().feedback().size());
        assertEquals("Brakes feel soft", ServerStandIn.start().feedback().get(before).getString("advice"));
        assertEquals(email, ServerStandIn.start().feedback().get(before).getString("email"));
    }

    /**
     * Sends and waits for the dialog with the expected text. For any message other than success it
     * asserts no feedback was added, then closes the dialog with its positive button.
     */
    private void send(int expected) {
        int before = ServerStandIn.start().feedback().size();
        click(R.id.btnSend);
        String text = app.getString(expected);
        waitFor(text, 10000, () -> text.equals(dialogText()));
        if (expected != R.string.feedback_success) assertEquals(before, ServerStandIn.start().feedback().size());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle(100);
    }

    private void edit(int row, String value) {
        row(row).findViewById(R.id.layout_other).performClick();
        idle(500);
        assertTrue(shown() instanceof EditFragment);
        type(R.id.edit, value);
        // top_right_tv saves, and the test waits for the profile screen to return.
        click(R.id.top_right_tv);
        waitFor("profile", 10000, () -> shown() instanceof ProfileFragment);
        idle(500);
    }

    private android.view.View row(int i) {
        // getChildAt counts laid-out rows, which match list positions only while the list is not
        // scrolled.
        return ((RecyclerView) shown().getView().findViewById(R.id.data_with_recycler_view)).getChildAt(i);
    }
}
