/*
 * Shows a paged quick guide whose titles, texts and images come from three parallel resource
 * arrays. doBusiness builds the Guide list and gives it to a ViewPager and a tab strip, then binds
 * the two so swiping and tapping a tab stay in step. The left and right buttons step through the
 * pages and wrap at both ends, and the back icon posts GOTO_TUTORIAL. Sticky BLE failure events
 * are handled the same way as on the other screens.
 */
package com.evnotec.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.evnotec.Base.BaseFragment;
import com.evnotec.adapter.GuideAdapter;
import com.evnotec.bean.Guide;
import com.evnotec.bean.Title;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.utils.EvnotecLog;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.UIUtil;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.BezierPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QuickGuideFragment extends BaseFragment {

    private Context context;
    /**
     * Filled in doBusiness and read by the pager adapter, the tab adapter and the arrow buttons.
     * It is cleared first, so a repeated doBusiness does not duplicate pages.
     */
    private List<Guide> guides = new ArrayList<>();
    private ViewPager viewPager;
    private MagicIndicator indicator;

    public static QuickGuideFragment newInstance() {
        // Instantiate a new fragment.
        Bundle args = new Bundle();
        QuickGuideFragment fragment = new QuickGuideFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void initView(Bundle savedInstanceState, View view) {
        context = view.getContext();
        // The title bar gets only an image back icon, with no text.
        Title title = new Title(R.color.white, "", "", "", R.drawable.ic_back_round, 0, 0, 0, 0, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
        // This fragment is passed as a click listener, and onWidgetClick handles the back icon as
        // top_left_iv.
        initTitleBar(view.getRootView(), title, null, this, null, null);
        indicator = view.findViewById(R.id.magic_indicator);
        viewPager = view.findViewById(R.id.view_pager);
        // Both arrow buttons route their clicks to onWidgetClick.
        view.findViewById(R.id.btn_left).setOnClickListener(this);
        view.findViewById(R.id.btn_right).setOnClickListener(this);
    }

    @Override
    public void doBusiness() {
        guides.clear();
        // The loop runs over the titles array, so the content and image arrays need at least as
        // many entries; a missing image resource gives -1.
        String[] titles = getResources().getStringArray(R.array.quick_guide_menu);
        String[] contents = getResources().getStringArray(R.array.quick_guide_content);
        TypedArray array = getResources().obtainTypedArray(R.array.quick_guide_img);
        for (int i = 0; i < titles.length; i++) {
            guides.add(new Guide(Common.dataLong(i), titles[i], contents[i], array.getResourceId(i, -1)));
        }
        // The TypedArray is recycled once every resource id is read, since it is not used after
        // the loop.
        array.recycle();
        GuideAdapter adapter = new GuideAdapter(guides);
        viewPager.setAdapter(adapter);
        // The page listener only logs scroll progress, page selection and scroll state.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                EvnotecLog.debug("position: " + position + "    positionOffset:" + positionOffset +
                        "    positionOffsetPixels:" + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                EvnotecLog.debug("position: " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                EvnotecLog.debug("state: " + state);
            }
        });

        CommonNavigator commonNavigator = new CommonNavigator(context);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // The tab count follows the guide list, giving zero tabs when the list is null.
                return guides == null ? 0 : guides.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int position) {
                // Each tab blends its text color between the normal and selected colors as the
                // pager scrolls, with 7.5 dp of padding on each side.
                SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
                simplePagerTitleView.setText(guides.get(position).getChannel());
                simplePagerTitleView.setTextSize(12);
                simplePagerTitleView.setPadding(UIUtil.dip2px(context, 7.5), 0, UIUtil.dip2px(context, 7.5), 0);
                simplePagerTitleView.setNormalColor(Color.parseColor("#000000"));
                simplePagerTitleView.setSelectedColor(Color.parseColor("#f26421"));
                // Tapping a tab jumps the pager to that page; the indicator follows through the
                // binding below.
                simplePagerTitleView.setOnClickListener(v -> selectPage(position, v));
                return simplePagerTitleView;
            }

            private void selectPage(int position, View v) {
                viewPager.setCurrentItem(position);
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // Bezier indicator that cycles through five colors.
                BezierPagerIndicator indicator = new BezierPagerIndicator(context);
                indicator.setColors(
                        Color.parseColor("#ff4a42"),
                        Color.parseColor("#fcde64"),
                        Color.parseColor("#73e8f4"),
                        Color.parseColor("#76b0ff"),
                        Color.parseColor("#c683fe"));
                return indicator;
            }
        });
        indicator.setNavigator(commonNavigator);
        // Binds the indicator to the pager's scroll and selection events so the tabs track swipes.
        ViewPagerHelper.bind(indicator, viewPager);
    }

    @Override
    public void onWidgetClick(View v) {
        EvnotecLog.debug("onWidgetClick:" + v.getId());
        // The arrows wrap around: with four guides, left on page 0 goes to page 3 and right on
        // page 3 goes to page 0; otherwise they move one page.
        int index = viewPager.getCurrentItem();
        switch (v.getId()) {
            case R.id.btn_left:
                if (index > 0) {
                    viewPager.setCurrentItem(--index);
                } else {
                    viewPager.setCurrentItem(guides.size() - 1);
                }
                break;
            case R.id.btn_right:
                if (index < guides.size() - 1) {
                    viewPager.setCurrentItem(++index);
                } else {
                    viewPager.setCurrentItem(0);
                }
                break;
            case R.id.top_left_iv:
                // The back icon returns to the tutorial screen, the same as goBack.
                eventBus.post(BaseEvent.GoToEvent.GOTO_TUTORIAL);
                break;
            default:
                break;
        }
    }

    public void goBack() {
        eventBus.post(BaseEvent.GoToEvent.GOTO_TUTORIAL);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    @Override
    public void onEvent(BaseEvent.CommonEvent event) {
        // Sticky BLE disconnect or failure events mark the app disconnected and are removed only
        // while this fragment is visible; otherwise they stay sticky.
        if (event.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Disconnected");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(event);
        } else if (event.equals(BaseEvent.CommonEvent.A_BLE_FAIL) && getUserVisibleHint() && isVisible()) {
            EvnotecLog.warn("BLE Fail");
            app.setIsConnected(false);
            eventBus.removeStickyEvent(event);
        }
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_quick_guide;
    }

}
