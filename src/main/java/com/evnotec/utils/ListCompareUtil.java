/*
 * A generic helper maps each element to an array of its compared fields and checks the arrays
 * pairwise, in list order.
 */
package com.evnotec.utils;

import com.evnotec.bean.Faq.DataBean.QuestionsBean.ChBean;
import com.evnotec.bean.Faq.DataBean.QuestionsBean.EnBean;
import com.evnotec.bean.Manual.DataBean.InstructionBean;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Tells whether a downloaded list equals the cached one, entry by entry, so the cache and the
 * view are only replaced on a change.
 */
public class ListCompareUtil {

    /**
     * updated_at is among the compared fields, so a changed timestamp alone counts as a change.
     */
    public static boolean isSame(List<InstructionBean> cached, List<InstructionBean> fetched) {
        return same(cached, fetched, i -> new Object[]{i.getName(), i.getSrc(), i.getUpdated_at()});
    }

    public static boolean isSameChList(List<ChBean> cached, List<ChBean> fetched) {
        return same(cached, fetched, q -> new Object[]{q.getQuestion(), q.getAnswer()});
    }

    public static boolean isSameEnList(List<EnBean> cached, List<EnBean> fetched) {
        return same(cached, fetched, q -> new Object[]{q.getQuestion(), q.getAnswer()});
    }

    /**
     * Two null lists are equal and one null list differs; the same entries in another order also
     * differ. Arrays.equals compares the fields with equals, so a null field matches only null.
     */
    private static <T> boolean same(List<T> a, List<T> b, Function<T, Object[]> fields) {
        if (a == null || b == null) return a == b;
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!Arrays.equals(fields.apply(a.get(i)), fields.apply(b.get(i)))) return false;
        }
        return true;
    }
}
