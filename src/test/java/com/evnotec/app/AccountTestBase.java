package com.evnotec.app;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evnotec.bean.Account;
import com.evnotec.host.ServerStandIn;
import com.evnotec.library.utils.PreferenceCache;

import org.junit.After;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.http.RequestParams;
import org.xutils.x;

/** Account jobs: an account on the server stand-in, logging in from the drawer, what the user is shown. */
public abstract class AccountTestBase extends AppTestBase {
    /** A fresh e-mail per call: the server stand-in keeps its accounts for the whole run. */
    protected static String newEmail() {
        return "rider" + System.nanoTime() + "@mail.example";
    }

    /** Test setup: an account made on the server directly, as another device would. */
    protected static void register(String email, String password) throws Throwable {
        post("https://api.rider-app.example/index.php/APP/User/getvalidate?", "email", email);
        post("https://api.rider-app.example/index.php/APP/User/register?",
                "username", "Rider", "email", email, "password", password, "emailCode", ServerStandIn.start().code(email));
    }

    private static void post(String url, String... fields) throws Throwable {
        RequestParams params = new RequestParams(url);
        // Fields come as name, value pairs. An odd count throws on the last name when fields[i +
        // 1] is read.
        for (int i = 0; i < fields.length; i += 2) params.addBodyParameter(fields[i], fields[i + 1]);
        // Parsing the reply makes setup throw when the server answers with something other than
        // JSON.
        JSON.parseObject(x.http().postSync(params, String.class));
    }

    protected void openLogin() {
        click(R.id.layout_top);
        // The wait lets the fragment transaction run before shown() is read.
        idle(500);
        assertTrue(shown() instanceof LoginFragment);
    }

    protected void logIn(String email, String password) {
        openLogin();
        type(R.id.et_email, email);
        type(R.id.et_password1, password);
        click(R.id.btn_login);
        waitFor("profile", 10000, () -> shown() instanceof ProfileFragment);
    }

    protected Account.DataBean stored() throws Exception {
        return (Account.DataBean) PreferenceCache.getObject(app, "Account");
    }

    protected JSONObject onServer(String email) {
        return ServerStandIn.start().account(email);
    }

    protected static String dialogText() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Null when there is no dialog, when it is hidden, or when it has no content text, so
        // callers can compare it with equals while polling.
        return dialog != null && dialog.isShowing() && dialog.getContentView() != null
                ? dialog.getContentView().getText().toString() : null;
    }

    /** The latest toast's text; the app's toast helper puts it in its own view. */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // A plain toast keeps its text in the shadow. When the shadow has none, the text is read
        // from the message view.
        if (toast == null || ShadowToast.getTextOfLatestToast() != null) return ShadowToast.getTextOfLatestToast();
        TextView text = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /** PreferenceCache keeps its SharedPreferences in a static, which outlives a test in Robolectric's sandbox. */
    @After
    public void logOut() {
        // An empty account keeps the next test from starting logged in.
        PreferenceCache.putString(app, "Account", "");
    }

    protected String drawerName() {
        return ((TextView) activity.findViewById(R.id.tv_sign_up)).getText().toString();
    }
}
