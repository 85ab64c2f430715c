/*
 * Walks the sign-up and password-reset screens reached from Login. Each test asks ServerStandIn
 * for the code it issued. It first types the code with a leading "x" to check that a wrong code
 * fails and changes nothing, then types the real one. Both flows also leave the screen with Back
 * during the send countdown and reopen it, so the e-mail is typed again afterwards.
 */
package com.evnotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.evnotec.host.ServerStandIn;

import org.junit.Test;

/** J6 sign up and J7 reset password, each from the login screen. */
public class AccountSignUpTest extends AccountTestBase {
    @Test
    public void signUpChecksTheCodeThenShowsProfile() throws Exception {
        String email = newEmail();
        openLogin();
        click(R.id.btn_sign_up);
        assertTrue(shown() instanceof SignUpFragment);
        askCode(email);
        backDuringCountdown(R.id.btn_sign_up);
        type(R.id.et_username, "Rider");
        typeEmail(email);

        type(R.id.et_verification_code, "x" + ServerStandIn.start().code(email));
        type(R.id.et_password, "secret123");
        click(R.id.btn_sign_up);
        String failed = app.getString(R.string.sign_up_fail);
        waitFor("failure dialog", 10000, () -> failed.equals(dialogText()));
        // A wrong code creates no account.
        assertNull(onServer(email));

        type(R.id.et_verification_code, ServerStandIn.start().code(email));
        click(R.id.btn_sign_up);
        waitFor("profile", 10000, () -> shown() instanceof ProfileFragment);
        // The server keeps the password as typed.
        assertEquals("secret123", onServer(email).getString("password"));
        assertEquals("Rider", onServer(email).getString("username"));
        // The new account is also the one stored locally.
        assertEquals(onServer(email).getString("id"), stored().getId());
    }

    @Test
    public void resetPasswordThenTheNewOneLogsIn() throws Throwable {
        String email = newEmail();
        register(email, "oldpass123");
        openLogin();
        click(R.id.btn_forget);
        assertTrue(shown() instanceof ForgetPasswordFragment);
        askCode(email);
        backDuringCountdown(R.id.btn_forget);
        typeEmail(email);
        type(R.id.et_verification_code, "x" + ServerStandIn.start().code(email));
        type(R.id.et_password1, "newpass123");
        type(R.id.et_password2, "newpass123");
        click(R.id.btn_confirm);
        String failed = app.getString(R.string.change_password_fail);
        waitFor("failure dialog", 10000, () -> failed.equals(dialogText()));
        // The failed reset leaves the old password in place.
        assertEquals("oldpass123", onServer(email).getString("password"));
        type(R.id.et_verification_code, ServerStandIn.start().code(email));
        click(R.id.btn_confirm);
        String changed = app.getString(R.string.password_change_success);
        waitFor("changed", 10000, () -> changed.equals(toast()));
        // Gives the app time to switch back to Login after the success toast.
        idle(500);
        assertTrue(shown() instanceof LoginFragment);

        type(R.id.et_email, email);
        type(R.id.et_password1, "newpass123");
        click(R.id.btn_login);
        waitFor("profile", 10000, () -> shown() instanceof ProfileFragment);
        assertEquals(onServer(email).getString("id"), stored().getId());
    }

    /** Types the e-mail, waits for the screen's e-mail check (tick), asks for a code and lets it arrive. */
    private void askCode(String email) {
        typeEmail(email);
        click(R.id.btn_send);
        // Polls until the server has a code for this address.
        waitFor("code", 10000, () -> ServerStandIn.start().code(email) != null);
        long until = System.currentTimeMillis() + 1000;
        // The condition turns true once a second has passed, so this is a pause of about one
        // second built on waitFor, well within its 5 s limit.
        waitFor("code reply", 5000, () -> System.currentTimeMillis() > until);
    }

    private void typeEmail(String email) {
        type(R.id.et_email, email);
        // Looked up once on the screen shown now, so typeEmail must run after any screen change,
        // as it does after reopening.
        View tick = shown().getView().findViewById(R.id.item_tick);
        waitFor("e-mail check", 10000, () -> tick.getVisibility() == View.VISIBLE);
    }

    /** System Back while the send button counts down, a few seconds on Login, then the screen again. */
    private void backDuringCountdown(int reopen) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(3000);
        assertTrue(shown() instanceof LoginFragment);
        // Reopens the same screen from Login with the button that first opened it.
        click(reopen);
    }
}
