/*
 * Shows a paged news list under a banner header, filled first from the cached file news.json in
 * app-private storage and then from a web request. doBusiness clears both lists, reads the cache,
 * requests page 1 and builds a CommonAdapter wrapped in a HeaderFooterAdapter whose header holds
 * the banners. Each successful response is written back to the cache, replaces the banners when it
 * has any, and either replaces the news list on page 1 or extends it on later pages.
 * Pull-to-refresh goes back to page 1 and load-more asks for the next page. Tapping an item posts
 * GOTO_WEBVIEW with that item, and BLE disconnect or failure events only mark the app as not
 * connected.
 */
package com.evnotec.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.News;
import com.evnotec.bean.Title;
import com.evnotec.header.NewsHeader;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.utils.MultiLanguageUtil;
import com.github.library.bubbleview.BubbleImageView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.liaoinstan.springview.widget.SpringView;
import com.mcxtzhang.commonadapter.rv.CommonAdapter;
import com.mcxtzhang.commonadapter.rv.HeaderFooterAdapter;
import com.mcxtzhang.commonadapter.rv.OnItemClickListener;
import com.mcxtzhang.commonadapter.rv.ViewHolder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class NewsFragment extends BaseFragment {

	private RecyclerView recyclerView;

	private SpringView refreshLayout;

	private HeaderFooterAdapter headerFooterAdapter;

	private NewsHeader bannerHeader;

	private Context context;

	/**
	 * True when the stored language, which defaults to the current language type, is simplified
	 * Chinese; it picks the date pattern for each item.
	 */
	private boolean chineseLanguage;

	private List<News.DataBean> newsList = new ArrayList<>();

	private List<News.BannerBean> bannerList = new ArrayList<>();

	/**
	 * 1-based page of the newest request: reset by clearLists, raised by load-more and stepped
	 * back when that page fails.
	 */
	private int page = 1;

	public static NewsFragment newInstance() {
		Bundle bundle = new Bundle();
		NewsFragment newsFragment = new NewsFragment();
		newsFragment.setArguments(bundle);
		return newsFragment;
	}

	@Override
	public int bindLayout() {
		return R.layout.fragment_news;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void initView(Bundle savedInstanceState, View view) {
		context = view.getContext();
		chineseLanguage = PreferenceCache.getInt(
						context,
						"Language",
						MultiLanguageUtil.getInstance().getLanguageType(context))
				== MultiLanguageUtil.SIMPLIFIED_CHINESE;
		Title title = new Title(R.color.c161616,
				"", "", "",
				R.mipmap.ic_menu, R.mipmap.title_logo, 0,
				0, 0, View.GONE, 0, View.GONE, View.GONE, View.GONE);
		initTitleBar(view.getRootView(), title, null, this, null, null);
		// The bottom navigation and the toolbar belong to the host's root view, not this layout;
		// every initView forces both visible.
		BottomNavigationView navigationView = view.getRootView().findViewById(R.id.navigation);
		if (navigationView.getVisibility() != View.VISIBLE) {
			navigationView.setVisibility(View.VISIBLE);
		}
		Toolbar toolbar = view.getRootView().findViewById(R.id.top_title);
		if (toolbar.getVisibility() != View.VISIBLE) {
			toolbar.setVisibility(View.VISIBLE);
		}
		recyclerView = view.findViewById(R.id.data_with_recycler_view);
		refreshLayout = view.findViewById(R.id.RefreshLayout);
		refreshLayout.setType(SpringView.Type.FOLLOW);
		refreshLayout.setListener(new SpringView.OnFreshListener() {

			@Override
			public void onRefresh() {
				// Turns the footer back on, since an empty response turns it off, then clears both
				// lists, which also sets page back to 1, and redraws before fetching.
				refreshLayout.setEnableFooter(true);
				clearLists();
				headerFooterAdapter.notifyDataSetChanged();
				requestNews(page);
			}

			@Override
			public void onLoadmore() {
				// The field is raised before the call, so onError can tell whether the failed page
				// is still the newest by comparing it with its own argument.
				page ++;
				requestNews(page);
			}
		});
		refreshLayout.setHeader(new com.liaoinstan.springview.container.DefaultHeader(context));
		refreshLayout.setFooter(new com.liaoinstan.springview.container.DefaultFooter(context));
	}

	@Override
	public void initData(Bundle savedInstanceState) {
	}

	@Override
	public void doBusiness() {
		// DRAG_LAYOUT carries 1 here and 2 from the menu button, posted sticky for whatever
		// handles that event.
		BaseEvent.GoToEvent.DRAG_LAYOUT.setObject(1);
		eventBus.postSticky(BaseEvent.GoToEvent.DRAG_LAYOUT);
		clearLists();
		// Must run before the adapter is built: it may swap newsList and bannerList for the cached
		// objects, and the adapter and header keep whichever lists exist at that point.
		loadCachedNews();
		requestNews(page);
		CommonAdapter<News.DataBean> newsAdapter = new CommonAdapter(context, newsList, R.layout.news_item) {

			@Override
			public void convert(ViewHolder holder, Object o) {
				bindItem(holder, (News.DataBean) o);
			}

			@SuppressWarnings("ALL")
			public void bindItem(ViewHolder holder, News.DataBean item) {
				// Only items whose type is exactly "video" show the play icon.
				holder.setVisible(R.id.iv_play, "video".equals(item.getType()));
				holder.setText(R.id.item_title, item.getTitle());
				SimpleDateFormat dateFormat = chineseLanguage ?
						new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()) :
						new SimpleDateFormat("MM dd, yyyy", Locale.getDefault());
				// createtime holds seconds as a string and is multiplied by 1000 for Date, so
				// "120" becomes 120000 ms; a null or empty value leaves the date text untouched.
				if (item.getCreatetime() != null && !"".equals(item.getCreatetime())) {
					String date = dateFormat.format(new Date(Long.valueOf(item.getCreatetime()) * 1000));
					holder.setText(R.id.item_date, getString(R.string.by_author_at, item.getAuthor(), date));
				}
				BubbleImageView bubbleImageView = holder.getView(R.id.item_iv);
				Glide.with(mContext)
						.load(item.getImages())
						.apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.mipmap.ic_1px).fitCenter())
						.into(bubbleImageView);
			}
		};
		newsAdapter.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(ViewGroup viewGroup, View view, Object item, int position) {
				// GOTO_WEBVIEW is a shared event constant; the clicked item becomes its payload
				// just before the post.
				BaseEvent.GoToEvent.GOTO_WEBVIEW.setObject(item);
				EventBus.getDefault().post(BaseEvent.GoToEvent.GOTO_WEBVIEW);
			}

			@Override
			public boolean onItemLongClick(ViewGroup viewGroup, View view, Object item, int position) {
				return false;
			}
		});
		// Wraps the list adapter so the banner header can sit in front of the news rows.
		headerFooterAdapter = new HeaderFooterAdapter(newsAdapter);
		bannerHeader = new NewsHeader();
		bannerHeader.setBanners(bannerList);
		headerFooterAdapter.setHeaderView(0, bannerHeader);
		recyclerView.setAdapter(headerFooterAdapter);
		showLoading(Common.LOADING, false);
	}

	@Override
	public void onWidgetClick(View view) {
		switch (view.getId()) {
			case R.id.top_left_iv:
				BaseEvent.GoToEvent.DRAG_LAYOUT.setObject(2);
				eventBus.postSticky(BaseEvent.GoToEvent.DRAG_LAYOUT);
				break;
			default:
				break;
		}
 	}

	/**
	 * Clears in place instead of replacing, so the adapter and the banner header keep pointing at
	 * the same lists.
	 */
	private void clearLists() {
		page = 1;
		if (newsList != null) {
			newsList.clear();
		}
		if (bannerList != null) {
			bannerList.clear();
		}
	}

	/**
	 * Reads only the first line of news.json, which requestNews writes as one serialized string. A
	 * missing file, a cache without banners or any read error adds one placeholder banner of type
	 * "img" with an empty title and image.
	 */
	private void loadCachedNews() {
		try {
			FileInputStream inputStream = context.openFileInput("news.json");
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			String content = br.readLine();
			br.close();
			News news = (News) PreferenceCache.deserialize(content);
			if (news != null) {
				if (news.getData() != null) {
					// Replaces the field with the cached list object rather than copying into it.
					newsList = news.getData();
				}
				if (news.getBanner() != null) {
					bannerList = news.getBanner();
				} else {
					News.BannerBean banner = new News.BannerBean();
					banner.setTitle("");
					banner.setType("img");
					banner.setImages("");
					bannerList.add(banner);
				}
			}
		} catch (FileNotFoundException e) {
			News.BannerBean banner = new News.BannerBean();
			banner.setTitle("");
			banner.setType("img");
			banner.setImages("");
			bannerList.add(banner);
		} catch (Exception e) {
			e.printStackTrace();
			News.BannerBean banner = new News.BannerBean();
			banner.setTitle("");
			banner.setType("img");
			banner.setImages("");
			bannerList.add(banner);
		}
	}

	private void requestNews(int page) {
		// Asks for 10 items of the given page for user 0.
		RequestParams params = new RequestParams("https://www.boardmaker.example/index.php/APP/news?");
		params.addBodyParameter("user_id", "0");
		params.addBodyParameter("page", String.valueOf(page));
		params.addBodyParameter("count", "10");
		showLoading(Common.LOADING, false);
		x.http().post(params, new Callback.CommonCallback<News>() {
			@Override
			public void onSuccess(News result) {
				try {
					// Every successful response overwrites the cache, whatever its page; a write
					// failure is only printed.
					String jsonResult = PreferenceCache.serialize(result);
					FileOutputStream outputStream = context.openFileOutput(
							"news.json", Context.MODE_PRIVATE);
					outputStream.write(jsonResult.getBytes());
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Banners are replaced only by a non-empty list; an empty or missing one keeps the
				// current banners.
				if (result.getBanner() != null && result.getBanner().size() > 0) {
					if (bannerList != null) {
						bannerList.clear();
					} else {
						bannerList = new ArrayList<>();
					}
					bannerList.addAll(result.getBanner());
					bannerHeader.setBanners(bannerList);
				}
				if (result.getData() != null && result.getData().size() > 0) {
					if (newsList == null) {
						newsList = new ArrayList<>();
					} else {
						// Page 1 replaces the list and later pages append; the field is read here,
						// so a refresh that reset it in the meantime also replaces.
						if (NewsFragment.this.page == 1) {
							newsList.clear();
						}
					}
					newsList.addAll(result.getData());
					headerFooterAdapter.notifyDataSetChanged();
				}
				// Load-more is turned off only when both data and banners are empty; onRefresh
				// turns it back on.
				if ((result.getData() == null || result.getData().size() < 1) &&
						(result.getBanner() == null || result.getBanner().size() < 1)){
					refreshLayout.setEnableFooter(false);
				}
			}
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// A failed later page is asked for again on the next load-more.
				if (page > 1 && NewsFragment.this.page == page) NewsFragment.this.page--;
				dismissLoading();
			}
			@Override
			public void onCancelled(CancelledException cex) {
				EvnotecLog.debug("onCancelled");
			}
			@Override
			public void onFinished() {
				// Dismisses the loading view and ends the refresh or load-more state 500 ms later.
				handler.postDelayed(() -> refreshLayout.onFinishFreshAndLoad(), 500);
				dismissLoading();
			}
		});
	}

	@Override
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(BaseEvent.CommonEvent commonEvent) {
		// Subscribed as sticky, so a disconnect or failure posted before this fragment registered
		// is still delivered; it is removed after handling so it is not replayed.
		if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED) &&
				getUserVisibleHint() && isVisible()) {
			EvnotecLog.warn("BLE Disconnected");
			app.setIsConnected(false);
			eventBus.removeStickyEvent(commonEvent);
		} else if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_FAIL) &&
				getUserVisibleHint() && isVisible()) {
			EvnotecLog.warn("BLE Fail");
			app.setIsConnected(false);
			eventBus.removeStickyEvent(commonEvent);
		}
	}
}
