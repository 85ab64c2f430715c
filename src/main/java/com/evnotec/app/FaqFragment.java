/*
 * Shows a question-and-answer list in either simplified Chinese or English, chosen once from the
 * language preference. doBusiness first fills the two question lists from a cached faq.json in app
 * storage. When that file is absent or reading it throws, the bundled default_faq.json asset is
 * used instead. It then builds the adapter over the chosen language's list with a header in front.
 * Next it fetches the current data from the server, overwrites the cache with the reply and, when
 * the questions differ, copies them into the same list objects and refreshes the view. A
 * successful reply therefore updates the screen after the local copy has been shown.
 */
package com.evnotec.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.evnotec.Base.BaseFragment;
import com.evnotec.bean.Faq;
import com.evnotec.bean.Title;
import com.evnotec.header.FaqHeader;
import com.evnotec.library.event.BaseEvent;
import com.evnotec.library.help.Common;
import com.evnotec.library.utils.EvnotecLog;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.utils.ListCompareUtil;
import com.evnotec.utils.MultiLanguageUtil;
import com.evnotec.utils.SpaceItemDecoration;
import com.mcxtzhang.commonadapter.rv.CommonAdapter;
import com.mcxtzhang.commonadapter.rv.HeaderFooterAdapter;
import com.mcxtzhang.commonadapter.rv.ViewHolder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class FaqFragment extends BaseFragment {

    private Context context;
    private RecyclerView recyclerView;

    /**
     * Wraps the language-specific adapter so that a header view can sit before the questions.
     */
    private HeaderFooterAdapter adapter;
    /**
     * These list objects are the ones handed to the adapter. loadFaqData may replace them before
     * setupAdapter runs; after that they are only changed in place.
     */
    private List<Faq.DataBean.QuestionsBean.ChBean> chQuestions = new ArrayList<>();
    private List<Faq.DataBean.QuestionsBean.EnBean> enQuestions = new ArrayList<>();

    /**
     * Set in initView. Only the matching list is displayed and compared, though both lists are
     * loaded.
     */
    private boolean isChineseLanguage;

    public FaqFragment() {
    }

    public static FaqFragment newInstance() {
        Bundle args = new Bundle();
        FaqFragment fragment = new FaqFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_faq;
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void initView(Bundle savedInstanceState, View v) {
        context = v.getContext();
        // When no Language preference is stored, the language type from MultiLanguageUtil is used.
        // Any value other than simplified Chinese shows the English list.
        isChineseLanguage = PreferenceCache.getInt(context, "Language", MultiLanguageUtil.getInstance().getLanguageType(context)) == MultiLanguageUtil.SIMPLIFIED_CHINESE;

        Title title = new Title(R.color.c161616, getString(R.string.btn_back, getString(R.string.back)), getString(R.string.q_amp_a), "", 0, 0, 0, View.GONE, View.GONE, 0, View.GONE, 0, View.GONE, View.GONE);
        initTitleBar(v.getRootView(), title, this, null, null, null);

        recyclerView = v.findViewById(R.id.data_with_recycler_view);
        int spanSize = getResources().getDimensionPixelSize(R.dimen.dp_20);
        // Adds dp_20 spacing between rows.
        recyclerView.addItemDecoration(new SpaceItemDecoration(spanSize, true));
    }

    @Override
    public void doBusiness() {

        // Loading must come before setupAdapter, because the adapter is given whichever list
        // objects exist at that moment.
        loadFaqData();

        setupAdapter();

        RequestParams requestParams = new RequestParams("https://app.example/index.php/APP/Question/getall?");
        showLoading(Common.LOADING, false);
        x.http().post(requestParams, new Callback.CommonCallback<Faq>() {
            @Override
            public void onSuccess(Faq faq) {

                //WRITE DATA
                try {
                    // The whole response is serialized and written to faq.json in private mode,
                    // replacing the earlier cache. getBytes uses the platform default charset. A
                    // write error is only printed, and the list is still updated below.
                    String data = PreferenceCache.serialize(faq);
                    FileOutputStream outputStream = context.openFileOutput("faq.json", Context.MODE_PRIVATE);
                    outputStream.write(data.getBytes());
                    outputStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (isChineseLanguage) {
                    // Only the list for the current language is compared; the other list keeps
                    // what was loaded from storage.
                    if (!ListCompareUtil.isSameChList(chQuestions, faq.getData().getQuestions().getCh())) {
                        // clear and addAll keep the same list object that the adapter was built
                        // with, instead of assigning a new one.
                        chQuestions.clear();
                        chQuestions.addAll(faq.getData().getQuestions().getCh());
                        adapter.notifyDataSetChanged();
                    } else {
                        EvnotecLog.debug("数据一样，无需刷新");
                        // When the lists are equal, the existing rows are only rebound, over as
                        // many positions as there are questions.
                        adapter.notifyItemRangeChanged(0, chQuestions.size());
                    }
                } else {
                    if (!ListCompareUtil.isSameEnList(enQuestions, faq.getData().getQuestions().getEn())) {
                        enQuestions.clear();
                        enQuestions.addAll(faq.getData().getQuestions().getEn());
                        adapter.notifyDataSetChanged();
                    } else {
                        EvnotecLog.debug("数据一样，无需刷新");
                        adapter.notifyItemRangeChanged(0, enQuestions.size());
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                dismissLoading();
            }

            @Override
            public void onCancelled(CancelledException cex) {
                EvnotecLog.debug("onCancelled");
            }

            @Override
            public void onFinished() {
                dismissLoading();
            }
        });

    }

    @Override
    public void onWidgetClick(View v) {
        switch (v.getId()) {
            case R.id.top_left_tv:
                goBack();
                break;
        }
    }

    public void goBack() {
        // The back action leads to the tutorial screen.
        eventBus.post(BaseEvent.GoToEvent.GOTO_TUTORIAL);
    }

    /**
     * READ FAQ DATA
     */
    private void loadFaqData() {
        String json = "";
        try {
            FileInputStream inputStream = context.openFileInput("faq.json");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // Only the first line of the file is read, so the cache is taken as one line of text.
            // A null or empty line, or a parsed result without questions, leaves both lists as
            // they were and the asset is not read.
            json = bufferedReader.readLine();
            bufferedReader.close();
            if (json != null && !json.equals("")) {
                Faq faq = (Faq) PreferenceCache.deserialize(json);
                if (faq != null && faq.getData() != null && faq.getData().getQuestions() != null) {//PreferenceCache读出数据
                    this.chQuestions = faq.getData().getQuestions().getCh();
                    this.enQuestions = faq.getData().getQuestions().getEn();
                }
            }
        } catch (FileNotFoundException e) {//<--读出数据异常
            try {
                InputStream inputStream = context.getAssets().open("default_faq.json");
                // The buffer is sized from available() and filled by a single read; the byte count
                // returned is only logged.
                int data_length = inputStream.available();
                byte[] buffer = new byte[data_length];
                int length = inputStream.read(buffer);//加载本地数据
                json = new String(buffer, StandardCharsets.UTF_8);
                inputStream.close();
                EvnotecLog.debug("Faq length:" + length);

                // The asset is plain JSON parsed with fastjson, while the cache goes through
                // PreferenceCache.deserialize.
                Faq faq = JSON.parseObject(json, Faq.class);
                if (faq != null && faq.getData() != null && faq.getData().getQuestions() != null) {
                    this.chQuestions = faq.getData().getQuestions().getCh();
                    this.enQuestions = faq.getData().getQuestions().getEn();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                InputStream inputStream = context.getAssets().open("default_faq.json");
                int data_length = inputStream.available();
                byte[] buffer = new byte[data_length];
                int length = inputStream.read(buffer);//加载本地数据
                json = new String(buffer, StandardCharsets.UTF_8);
                inputStream.close();
                EvnotecLog.debug("Faq length:" + length);

                Faq faq = JSON.parseObject(json, Faq.class);
                if (faq != null && faq.getData() != null && faq.getData().getQuestions() != null) {
                    this.chQuestions = faq.getData().getQuestions().getCh();
                    this.enQuestions = faq.getData().getQuestions().getEn();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * SETUP ADAPTER
     */
    private void setupAdapter() {
        // The two anonymous adapters differ only in item type; the chosen one is bound to the list
        // for the current language.
        CommonAdapter commonAdapter = isChineseLanguage
                ? new CommonAdapter(context, chQuestions, R.layout.layout_faq_item) {

            @Override
            public void convert(ViewHolder holder, Object o) {
                bindChItem(holder, (Faq.DataBean.QuestionsBean.ChBean) o);
            }

            public void bindChItem(ViewHolder holder, Faq.DataBean.QuestionsBean.ChBean chBean) {

                // Row text is the prefix from Common.dataLong for the row position, then two
                // spaces, then the question. The spans assume a two-character prefix. Characters 0
                // to 2 get the accent colour at 20dp, characters from 4 to the end get 16dp, and
                // the whole line is bold. For a 10-character question the string is 14 long and
                // the 16dp span covers 4 to 14.
                String question = Common.dataLong(holder.getLayoutPosition()) + "  " + chBean.getQuestion();
                SpannableString spannableString = new SpannableString(question);

                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#F26421"));

                // The true argument makes both sizes density-independent pixels.
                AbsoluteSizeSpan prefixSize = new AbsoluteSizeSpan(20, true);
                AbsoluteSizeSpan suffixSize = new AbsoluteSizeSpan(16, true);

                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);

                spannableString.setSpan(colorSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(prefixSize, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(suffixSize, 4, question.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(styleSpan, 0, question.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.setText(R.id.faq_question, spannableString);

                // The answer is passed as the argument of the answer_s string resource.
                holder.setText(R.id.faq_answer, mContext.getString(R.string.answer_s, chBean.getAnswer()));

            }

        } : new CommonAdapter(context, enQuestions, R.layout.layout_faq_item) {

            @Override
            public void convert(ViewHolder holder, Object o) {
                bindEnItem(holder, (Faq.DataBean.QuestionsBean.EnBean) o);
            }

            public void bindEnItem(ViewHolder holder, Faq.DataBean.QuestionsBean.EnBean enBean) {

                // Same prefix, layout and spans as the Chinese row, applied to the English
                // question.
                String question = Common.dataLong(holder.getLayoutPosition()) + "  " + enBean.getQuestion();
                SpannableString spannableString = new SpannableString(question);

                ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#F26421"));

                AbsoluteSizeSpan prefixSize = new AbsoluteSizeSpan(20, true);
                AbsoluteSizeSpan suffixSize = new AbsoluteSizeSpan(16, true);

                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);

                spannableString.setSpan(colorSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(prefixSize, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(suffixSize, 4, question.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(styleSpan, 0, question.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.setText(R.id.faq_question, spannableString);

                holder.setText(R.id.faq_answer, mContext.getString(R.string.answer_s, enBean.getAnswer()));
            }
        };

        // The header is registered at index 0, so it appears before the first question.
        adapter = new HeaderFooterAdapter(commonAdapter);

        FaqHeader faqHeader = new FaqHeader();
        adapter.setHeaderView(0, faqHeader);

        recyclerView.setAdapter(adapter);
    }

    @Override
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BaseEvent.CommonEvent commonEvent) {
        // Same handling as on the edit screen: only the connection flag and the sticky event are
        // cleared, and only while this fragment is visible.
        if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_DISCONNECTED)) {
            if (getUserVisibleHint() && isVisible()) {
                EvnotecLog.warn("BLE Disconnected");
                app.setIsConnected(false);
                eventBus.removeStickyEvent(commonEvent);
            }
        } else if (commonEvent.equals(BaseEvent.CommonEvent.A_BLE_FAIL)) {
            if (getUserVisibleHint() && isVisible()) {
                EvnotecLog.warn("BLE Fail");
                app.setIsConnected(false);
                eventBus.removeStickyEvent(commonEvent);
            }
        }
    }
}
