/*
 * Displays one news article or banner in a WebView and lets the user share it. initData takes the
 * item from the "Data" argument and builds the item's share page URL from its id. initView finds
 * the WebView and wires the back and share buttons. doBusiness then configures the WebView and
 * loads that URL, so initData and initView must run before it. While the page loads, a loading
 * indicator follows the progress callbacks.
 */
package com.evnotec.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.News;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.utils.EvnotecLog;

import java.io.Serializable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewsDetailFragment extends BaseFragment{
    private Context context;
    /**
     * At most one of newsData and bannerData is non-null, because initData clears the other;
     * onWidgetClick shares whichever one is set.
     */
    private News.DataBean newsData;
    private News.BannerBean bannerData;
    /**
     * Share page address built in initData. It stays null when the argument is neither item type.
     */
    private String url;
    private WebView webView;

    public static NewsDetailFragment newInstance(){
        Bundle args = new Bundle();
        NewsDetailFragment fragment = new NewsDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Reloads the page each time the fragment stops, so webView must already have been set by
     * initView.
     */
    @Override
    public void onStop(){
        super.onStop();
        webView.reload();
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebView(String url){
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Wide viewport together with overview mode lays the page out at its declared width and
        // zooms out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        // Serves a cached copy whenever one exists, even if it has expired, and goes to the
        // network only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // API 21 and later: plain-HTTP content stays blocked on the secure page, and
            // third-party cookies are allowed; the branch is skipped on older releases.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Keep navigation inside this WebView
        WebViewClient mWebViewClient = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Returning true tells the WebView that this callback has handled the navigation,
                // so it does not also load the address itself.
                webView.loadUrl(url);
                return true;
            }
        };
        webView.setWebViewClient(mWebViewClient);

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress){
                // The loading indicator is shown again on every callback below 100 and dismissed
                // at 100, so a page that never reaches 100 keeps it on screen.
                if(newProgress == 100){
                    NewsDetailFragment.this.dismissLoading();
                }else{
                    NewsDetailFragment.this.showLoading(Common.LOADING, true);
                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void doBusiness(){
        loadWebView(url);
    }

    @Override
    public void initData(Bundle args){
        // Type checks decide which item this is. A missing or other-typed argument leaves both
        // items and url at their null defaults, so the share button then shows the failure toast.
        Serializable data = args.getSerializable("Data");
        if(data instanceof News.DataBean){
            newsData = (News.DataBean) data;
            bannerData = null;
            // Example: an item whose getId() returns 42 gives a url ending in new_show?id=42; the
            // banner branch builds the same form.
            url = "https://news.example/index.php/Share/en/new_show?id=" + newsData.getId();
        }else if(data instanceof News.BannerBean){
            bannerData = (News.BannerBean) data;
            newsData = null;
            url = "https://news.example/index.php/Share/en/new_show?id=" + bannerData.getId();
        }
    }

    @Override
    public void initView(Bundle savedInstanceState, View parentView){
        context = parentView.getContext();
        // The fragment is the click listener, so both buttons reach onWidgetClick.
        parentView.findViewById(R.id.btn_back).setOnClickListener(this);
        parentView.findViewById(R.id.btn_share).setOnClickListener(this);
        webView = parentView.findViewById(R.id.webView);
    }

    @Override
    public int bindLayout(){
        return R.layout.fragment_webview;
    }

    @Override
    public void onWidgetClick(View v){
        switch(v.getId()){
            case R.id.btn_back:
                // getActivity() returns null once the fragment is detached, so the back button
                // then does nothing.
                if(getActivity() != null){
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                break;
            case R.id.btn_share:
                final OnekeyShare oks = new OnekeyShare();
                // Title, text and image are set only when they are non-null, while the page url is
                // set as both the title link and the shared link in either branch.
                oks.disableSSOWhenAuthorize();

                if(newsData != null){
                    if(newsData.getTitle() != null){
                        oks.setTitle(newsData.getTitle());
                        oks.setText(newsData.getTitle());
                    }
                    if(newsData.getImages() != null){
                        oks.setImageUrl(newsData.getImages());
                    }
                    oks.setTitleUrl(url);
                    oks.setUrl(url);
                    oks.show(context);
                }else if(bannerData != null){
                    if(bannerData.getTitle() != null){
                        oks.setTitle(bannerData.getTitle());
                        oks.setText(bannerData.getTitle());
                    }
                    if(bannerData.getImages() != null){
                        oks.setImageUrl(bannerData.getImages());
                    }
                    oks.setTitleUrl(url);
                    oks.setUrl(url);
                    oks.show(context);
                }else{
                    // Reached when neither item was supplied through the arguments.
                    com.blankj.utilcode.util.ToastUtils.showShort(getString(R.string.ssdk_oks_share_failed));
                }
                break;
        }
    }

    /**
     * Main-thread sticky handler that acts only while this fragment is visible. It clears the
     * connection flag and removes the sticky event so it is not delivered again.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BaseEvent.CommonEvent event){
        if(event.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED) && getUserVisibleHint() && isVisible()){
            EvnotecLog.warn("BLE Disconnected");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(event);
        }else if(event.equals(BaseEvent.CommonEvent.A_BLE_FAIL) && getUserVisibleHint() && isVisible()){
            EvnotecLog.warn("BLE Fail");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(event);
        }
    }
}
