/*
 * Builds the quick-guide pager pages from Guide items, filling in the title, content and icon, and
 * showing the two extra info lines only on the safety-tips page.
 */
package com.evnotec.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnotec.app.R;
import com.evnotec.bean.Guide;

import java.util.List;

public class GuideAdapter extends SimplePagerAdapter<Guide> {
	public GuideAdapter(List<Guide> mItems) {
		super(mItems);
	}
	
	@Override
	protected PageHolder<Guide> createHolder(ViewGroup container) {
		View view = LayoutInflater.from(container.getContext()).inflate(R.layout.quick_guide_item, null);
		// The holder's view fields have no initializers, so the values set in initViews are kept.
		// initViews runs inside the PageHolder constructor, before any subclass field initializer
		// would run, and an initializer would overwrite them.
		return new PageHolder<Guide>(view) {
			
			private TextView titleView;
			private TextView contentView;
			private TextView info1View;
			private TextView info2View;
			private ImageView iconView;
			
			@Override
			public void initViews() {
				titleView = itemView.findViewById(R.id.tv_guide_title);
				contentView = itemView.findViewById(R.id.tv_guide_content);
				info1View = itemView.findViewById(R.id.tv_info_1);
				info2View = itemView.findViewById(R.id.tv_info_2);
				iconView = itemView.findViewById(R.id.iv_guide);
			}
			
			@Override
			public void bindData(Guide data, int position) {
				String title = data.getTitle();
				// Matches the safety-tips title in either of its two languages; any other title,
				// or a null one, hides both info lines.
				if (title != null && (title.equals("Safety Tips")
					|| title.equals("安全提示"))) {
					info1View.setVisibility(View.VISIBLE);
					info2View.setVisibility(View.VISIBLE);
				} else {
					info1View.setVisibility(View.GONE);
					info2View.setVisibility(View.GONE);
				}
				titleView.setText(title);
				contentView.setText(data.getContent());
				iconView.setImageResource(data.getIvId());
				itemView.setTag(position);
			}
		};
	}
}
