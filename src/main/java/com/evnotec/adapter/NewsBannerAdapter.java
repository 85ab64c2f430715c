/*
 * Fills each news banner page with its title, a play icon for video entries, an image loaded by
 * Glide with a placeholder, and a button caption chosen by entry type.
 */
package com.evnotec.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evnotec.app.R;
import com.evnotec.bean.News;

public class NewsBannerAdapter extends BannerPagerAdapter<News.BannerBean> {
	public NewsBannerAdapter(Context context) {
		super(context);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.banner_item;
	}
	
	@Override
	protected void bindItem(View view, News.BannerBean data) {
		Context context = view.getContext();
		// A null entry is replaced by an empty image entry, so the page still binds with no title,
		// no play icon and an empty image request.
		if (data == null) {
			data = new News.BannerBean();
			data.setTitle("");
			data.setType("img");
			data.setImages("");
		}
		// setVisible and setText act on the page being bound, because the base class inflates it
		// into currentView just before calling bindItem.
		setVisible(R.id.iv_play, "video".equals(data.getType()));
		setText(R.id.tv_title, data.getTitle());
		ImageView bannerImage = view.findViewById(R.id.pageImage);
		Glide.with(context).load(data.getImages()).apply(new RequestOptions()
				.placeholder(R.mipmap.ic_1px).dontAnimate()).into(bannerImage);
		if ("img".equals(data.getType())) {
			setText(R.id.tv_btn, context.getString(R.string.product_introduction));
		} else {
			setText(R.id.tv_btn, context.getString(R.string.product_video));
		}
	}
}
