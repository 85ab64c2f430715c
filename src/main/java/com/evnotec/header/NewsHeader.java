/*
 * Binds the news list header, a banner carousel whose clicks and touches are posted as events.
 * Banners can be set before or after binding. setBanners keeps the list and passes it to the
 * adapter if one exists, and each bind creates a new adapter filled from the stored list.
 */
package com.evnotec.header;

import android.content.Context;

import com.evnotec.adapter.BannerPagerAdapter;
import com.evnotec.adapter.NewsBannerAdapter;
import com.evnotec.app.R;
import com.evnotec.bean.News;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.widget.BannerView;
import com.mcxtzhang.commonadapter.rv.IHeaderHelper;
import com.mcxtzhang.commonadapter.rv.ViewHolder;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NewsHeader implements IHeaderHelper {

    private Context context;
    private NewsBannerAdapter bannerAdapter;
    private List<News.BannerBean> banners;

    @Override
    public int getItemLayoutId() {
        return R.layout.layout_news_header;
    }

    @Override
    public void onBind(ViewHolder holder) {
        BannerView bannerView = holder.getView(R.id.bannerView);
        context = bannerView.getRootView().getContext();

        bannerAdapter = new NewsBannerAdapter(bannerView.getContext());
        bannerView.setAdapter(bannerAdapter);
        bannerAdapter.setItems(banners);
        // A click posts GOTO_WEBVIEW with the banner item. A touch posts a sticky DRAG_LAYOUT,
        // with 0 at its start and 1 at its end, so the latest state stays available to later
        // subscribers.
        bannerAdapter.setOnBannerListener(new BannerPagerAdapter.BannerTouchListener<News.BannerBean>() {
            @Override
            public void onBannerClick(int position, News.BannerBean item) {
                BaseEvent.GoToEvent.GOTO_WEBVIEW.setObject(item);
                EventBus.getDefault().post(BaseEvent.GoToEvent.GOTO_WEBVIEW);
            }

            @Override
            public void onTouchStart() {
                BaseEvent.GoToEvent.DRAG_LAYOUT.setObject(0);
                EventBus.getDefault().postSticky(BaseEvent.GoToEvent.DRAG_LAYOUT);
            }

            @Override
            public void onTouchEnd() {
                BaseEvent.GoToEvent.DRAG_LAYOUT.setObject(1);
                EventBus.getDefault().postSticky(BaseEvent.GoToEvent.DRAG_LAYOUT);
            }
        });
    }

    public void setBanners(List<News.BannerBean> banners) {
        this.banners = banners;
        // Before the first bind there is no adapter, and onBind applies the stored list instead.
        if (bannerAdapter != null) {
            bannerAdapter.setItems(banners);
        }
    }
}
