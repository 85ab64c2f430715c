/*
 * Exercises the News tab: the paged feed and its banner, the article page and sharing, the loading
 * dialog across a rotation, and WXEntryActivity. Touches are built by hand as MotionEvent
 * sequences and sent straight to views. Where a gesture would only end in a listener call, the
 * listener is called through ReflectionHelpers instead. openNews selects the tab and waits until
 * the first page holds 11 items, the count the paging checks compare with. hasText is a
 * package-wide helper that the other test classes also use.
 */
package com.evnotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.evnotec.app.wxapi.WXEntryActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.liaoinstan.springview.widget.SpringView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import cn.sharesdk.onekeyshare.OnekeyShare;

/** J1 news feed, J2 article and share, and the WeChat entry activity. */
public class NewsJobsTest extends AppTestBase {
    /**
     * Article URLs end in the item's id, so ARTICLE + "2" is the third row and ARTICLE + "101" is
     * the banner.
     */
    private static final String ARTICLE = "https://news.example/index.php/Share/en/new_show?id=";

    @Test
    public void newsFeedShowsBannerAndPagesOnRefreshAndLoadMore() {
        RecyclerView list = openNews();
        assertTrue(hasText(list, "Spring ride meet-up")); // first banner
        assertTrue(hasText(list, "New remote firmware"));
        // the banner title reads on any banner image, light or dark (its backdrop laid over the image)
        TextView title = withText(list, "Spring ride meet-up");
        int backdrop = ((ColorDrawable) title.getBackground()).getColor();
        for (int image : new int[]{Color.WHITE, Color.BLACK}) {
            // Text contrast must be at least 4.5:1 against the backdrop composited over a white
            // image and over a black one, the two extremes.
            assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), ColorUtils.compositeColors(backdrop, image)) >= 4.5);
        }
        // a swipe on the banner (the pager takes it over and cancels the page's touch) locks the drawer only while it lasts
        View banner = (View) title.getParent();
        long t = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 50, 0));
        // The gesture ends in CANCEL, not UP, so the drawer has to unlock on a cancel as well.
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_CANCEL, 100, 50, 0));
        idle(100);
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        SpringView spring = shown().getView().findViewById(R.id.RefreshLayout);

        // load more: the listener a pull up past the footer calls
        ReflectionHelpers.<SpringView.OnFreshListener>getField(spring, "listener").onLoadmore();
        // Page 2 is appended: 11 items become 13.
        waitFor("page 2", 10000, () -> list.getAdapter().getItemCount() == 13);

        pull(spring, 400); // pull to refresh: back to page 1
        // The list moves before the refresh reply arrives; the wait then expects the count to be
        // replaced by page 1's 11, not added to.
        list.scrollBy(0, 2000); // scrolled while the reply is on its way
        waitFor("page 1 again", 10000, () -> list.getAdapter().getItemCount() == 11);
    }

    @Test
    public void tappingAnArticleOpensItsPageAndSharesIt() {
        // The shared list is static, so it is cleared first and index 0 is this test's share.
        OnekeyShare.SHARED.clear();
        RecyclerView list = openNews();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(500);
        assertTrue(shown() instanceof NewsDetailFragment);
        WebView web = shown().getView().findViewById(R.id.webView);
        assertEquals(ARTICLE + "2", shadowOf(web).getLastLoadedUrl());
        // The article page must not load http content into the page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        click(R.id.btn_share);
        Map<String, String> share = OnekeyShare.SHARED.get(0);
        assertEquals("Riding in the rain", share.get("title"));
        assertEquals(ARTICLE + "2", share.get("url"));
    }

    @Test
    public void aBannerOpenedAfterAnArticleSharesTheBanner() {
        OnekeyShare.SHARED.clear();
        // An article is opened and closed first; the banner's share must not carry that article's
        // title or URL.
        openNews().findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(500);
        click(R.id.btn_back);
        View banner = (View) withText(openNews(), "Spring ride meet-up").getParent();
        long t = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // DOWN and UP at one point 50 ms apart form a tap, which opens the banner's article, id
        // 101.
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(500);
        assertEquals(ARTICLE + "101", shadowOf((WebView) shown().getView().findViewById(R.id.webView)).getLastLoadedUrl());

        click(R.id.btn_share);
        assertEquals("Spring ride meet-up", OnekeyShare.SHARED.get(0).get("title"));
        assertEquals(ARTICLE + "101", OnekeyShare.SHARED.get(0).get("url"));
    }

    @Test
    public void anArticleLoadingAgainAfterARotationShowsItsDialogOnTheNewScreen() {
        openNews().findViewHolderForAdapterPosition(2).itemView.performClick();
        idle(500);
        NewsDetailFragment detail = (NewsDetailFragment) shown();
        // Cancelling the dialog first means the dialog checked after the rotation must be a new
        // one.
        loading(detail).cancel(); // the user's Back on the cancelable loading dialog
        controller.recreate();
        activity = controller.get();
        idle(1000);
        Dialog again = loading(detail);
        assertTrue(again.isShowing());
        // The dialog's context wraps the recreated activity, not the one destroyed by recreate.
        assertSame(activity, ((ContextWrapper) again.getContext()).getBaseContext());
    }

    /** The page reports its progress as the WebView does while loading; the loading dialog. */
    private static Dialog loading(NewsDetailFragment detail) {
        WebView web = ReflectionHelpers.getField(detail, "webView");
        // A progress of 10 is partway through a load, which makes the fragment show its loading
        // dialog; the latest dialog is then returned.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 10);
        idle(100);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void weChatMessageOpensTheAppAndShowRequestToastsItsInfo() {
        // A "get" request hands the user on to MainActivity.
        WXEntryActivity get = Robolectric.buildActivity(WXEntryActivity.class,
                new Intent(app, WXEntryActivity.class).putExtra("wx_request", "get")).setup().get();
        Intent started = shadowOf(get).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        Robolectric.buildActivity(WXEntryActivity.class, new Intent(app, WXEntryActivity.class)
                .putExtra("wx_request", "show").putExtra("wx_ext_info", "board=X1")).setup();
        // A "show" request toasts the extra info text as it was sent.
        assertEquals("board=X1", ShadowToast.getTextOfLatestToast());
    }

    private RecyclerView openNews() {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_news);
        idle(500);
        RecyclerView list = shown().getView().findViewById(R.id.data_with_recycler_view);
        // The adapter is set only after the first reply, hence the null check before counting.
        waitFor("news page 1", 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11);
        idle(1000);
        return list;
    }

    private static void pull(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        float y = 100;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten equal MOVE steps: with dy = 400 the finger goes 140, 180, …, 500, then lifts at
            // 500 after 120 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, y + dy, 0));
    }

    /**
     * Depth-first search for an exact text match on any TextView under view; views that are not
     * ViewGroups end the search at themselves.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
