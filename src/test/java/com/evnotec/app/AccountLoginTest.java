/*
 * Drives the login, third-party login and profile screens through AccountTestBase helpers. Each
 * test checks both the screen shown and the account recorded on the server and stored locally, and
 * creates its own e-mail with newEmail so accounts do not collide across tests.
 */
package com.evnotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** J4 e-mail login, J5 QQ login, J8 profile and logout. */
public class AccountLoginTest extends AccountTestBase {
    @Test
    public void wrongPasswordFailsThenRightOneShowsProfile() throws Throwable {
        String email = newEmail();
        register(email, "secret123");
        openLogin();
        type(R.id.et_email, email);
        type(R.id.et_password1, "short");
        click(R.id.btn_login);
        // The too-short password gives the password_error toast, not the failure dialog that the
        // wrong password gets next.
        assertEquals(app.getString(R.string.password_error), toast());

        type(R.id.et_password1, "wrongpass1");
        click(R.id.btn_login);
        String failed = app.getString(R.string.login_fail);
        // Login replies arrive asynchronously, so the test polls for up to 10 s instead of
        // asserting at once.
        waitFor("failure dialog", 10000, () -> failed.equals(dialogText()));
        // A failed login leaves nothing stored.
        assertNull(stored());

        type(R.id.et_password1, "secret123");
        click(R.id.btn_login);
        waitFor("profile", 10000, () -> shown() instanceof ProfileFragment);
        assertEquals(onServer(email).getString("id"), stored().getId());
        assertEquals(onServer(email).getString("username"), drawerName());
    }

    @Test
    public void qqLoginMakesAnAccountFromTheQqUser() throws Exception {
        // A fresh user id per run, from nanoTime, so a new account is made; both properties are
        // cleared in finally so later tests are unaffected.
        System.setProperty("sharesdk.QQ.userId", "qq-" + System.nanoTime());
        System.setProperty("sharesdk.QQ.userName", "QQ Rider");
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Makes the package appear installed in Robolectric's package manager.
        shadowOf(app.getPackageManager()).installPackage(qq);
        try {
            openLogin();
            click(R.id.btn_qq);
            waitFor("profile", 10000, () -> shown() instanceof ProfileFragment);
            assertEquals("QQ Rider", stored().getUsername());
            assertEquals("QQ Rider", drawerName());
        } finally {
            System.clearProperty("sharesdk.QQ.userId");
            System.clearProperty("sharesdk.QQ.userName");
        }
    }

    @Test
    public void profileShowsTheAccountAndLogoutClearsIt() throws Throwable {
        String email = newEmail();
        register(email, "secret123");
        logIn(email, "secret123");
        idle(500);
        RecyclerView rows = shown().getView().findViewById(R.id.data_with_recycler_view);
        // Row 1 of the profile list holds the user name and row 4 the logout item. getChildAt
        // counts laid-out rows, which match data positions only while the list is unscrolled.
        assertEquals(onServer(email).getString("username"),
                ((android.widget.TextView) rows.getChildAt(1).findViewById(R.id.tv_value)).getText().toString());
        rows.getChildAt(4).findViewById(R.id.layout_logout).performClick();
        idle(500);
        assertTrue(shown() instanceof NewsFragment);
        assertNull(stored());
        assertEquals(app.getString(R.string.sign_up2), drawerName());
        openLogin(); // logged out: the drawer header opens Login again
    }
}
