/*
 * Binds the header row that shows total distance and a weight figure. Both come from a Mileage
 * object and a unit setting read from PreferenceCache. Tapping either value only prints the
 * current language setting to standard output.
 */
package com.evnotec.item;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evnotec.app.R;
import com.evnotec.library.help.Mileage;
import com.evnotec.library.utils.PreferenceCache;
import com.evnotec.utils.MultiLanguageUtil;
import com.mcxtzhang.commonadapter.rv.ViewHolder;
import com.mcxtzhang.commonadapter.rv.mul.IMulTypeHelper;

import java.util.Locale;

public class HeadItem implements IMulTypeHelper {
    private TextView distanceText;
    private TextView weightText;
    // KG和公里之间的转换系数
    // 0.220172553 KG == 1km
    private static final double KG_TO_KM_CONV = 0.220172553;


    @Override
    public int getItemLayoutId() {
        return R.layout.multitype_odometer;
    }

    @Override
    public void onBind(ViewHolder viewHolder) {
        // 获取Value文本框
        Context context = viewHolder.getView(R.id.value_tm).getRootView().getContext();
        distanceText = viewHolder.getView(R.id.value_tm);
        weightText = viewHolder.getView(R.id.value_re);

        // 绑定里程
        bindMileage(viewHolder.getView(R.id.value_tm).getRootView().getContext());

        viewHolder.setOnClickListener(R.id.value_tm, v -> logLanguageType(context, v));

        viewHolder.setOnClickListener(R.id.value_re, v -> logLanguageLocale(context, v));
    }

    private static void logLanguageType(Context context, View v) {
        System.out.println(String.format("Language: %s", MultiLanguageUtil.getInstance().getLanguageType(context)));
    }

    private static void logLanguageLocale(Context context, View v) {
        System.out.println(String.format("Language: %s, Display: %s", MultiLanguageUtil.getInstance().getLanguageLocale(context).getLanguage(), MultiLanguageUtil.getInstance().getLanguageLocale(context).getDisplayLanguage()));
    }

    /**
     * 绑定里程数据
     */
    private void bindMileage(Context context) {
        try {
            // When no Mileage is cached, the null branch shows zero labels. Any exception, such as
            // a failed cast, is caught and printed, and the texts keep their previous content.
            Mileage mileage = (Mileage) PreferenceCache.getObject(context, "Mileage");
            // Unit 0, which is also the default when nothing is stored, selects kilometres; any
            // other value selects miles.
            int unit = PreferenceCache.getInt(context, "Unit", 0);
            if (mileage != null) {
                if (unit == 0) { // 0显示KG/公里
                    // The float cast applies to the mileage before dividing by 1000, and the
                    // result is shown with one decimal, so 12345 gives "12.3" with the km suffix.
                    distanceText.setText(String.format(Locale.getDefault(), "%.1f%s", (float) mileage.getMileage() / 1000, context.getString(R.string.km)));
                    // Weight is the distance in km times KG_TO_KM_CONV, so 10000 gives 10 km and
                    // "2.2" kg.
                    weightText.setText(String.format(Locale.getDefault(), "%.1f%s", mileage.getMileage() / 1000 * KG_TO_KM_CONV, context.getString(R.string.kg)));
                } else { // 其他值显示KG/英里
                    // Multiplying by 0.6214 converts km to miles, so 10000 gives "6.2" miles. The
                    // weight line is the same in both branches and is always in kg.
                    distanceText.setText(String.format(Locale.getDefault(), "%.1f%s", (float) mileage.getMileage() / 1000 * 0.6214, context.getString(R.string.miles)));
                    weightText.setText(String.format(Locale.getDefault(), "%.1f%s", mileage.getMileage() / 1000 * KG_TO_KM_CONV, context.getString(R.string.kg)));
                }

            } else { // 数据为空
                if (unit == 0) { // 0显示KG/公里
                    distanceText.setText(String.format(Locale.getDefault(), "%s%s", context.getString(R.string.zero), context.getString(R.string.km)));
                } else {
                    distanceText.setText(String.format(Locale.getDefault(), "%s%s", context.getString(R.string.zero), context.getString(R.string.miles)));
                }

                // Without data the weight reads zero in kg whatever the unit setting.
                weightText.setText(String.format(Locale.getDefault(), "%s%s", context.getString(R.string.zero), context.getString(R.string.kg)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
