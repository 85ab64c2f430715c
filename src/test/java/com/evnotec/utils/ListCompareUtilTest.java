/*
 * Builds Manual and Faq beans by parsing JSON templates with fastjson, where pairs differ only in
 * one formatted field. The tests check that ListCompareUtil treats equal content as the same and a
 * changed date or answer as different.
 */
package com.evnotec.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.evnotec.bean.Faq;
import com.evnotec.bean.Manual;

import org.junit.Test;

public class ListCompareUtilTest {
    /**
     * %s fills the date part of updated_at; the list has one instruction entry.
     */
    private static final String MANUAL = "{\"data\":{\"instruction\":[{\"name\":\"X1(EN)\",\"src\":\"https://h/x1.zip\",\"updated_at\":\"%s 10:00:00\"}]}}";
    /**
     * The ch list is empty; isSameEnList compares only the en list.
     */
    private static final String FAQ = "{\"data\":{\"questions\":{\"ch\":[],\"en\":[{\"question\":\"Q\",\"answer\":\"%s\"}]}}}";

    private static Manual manual(String date) {
        return JSON.parseObject(String.format(MANUAL, date), Manual.class);
    }

    private static Faq faq(String answer) {
        return JSON.parseObject(String.format(FAQ, answer), Faq.class);
    }

    @Test
    public void manualCacheIsReplacedOnlyWhenAnEntryChanged() {
        // Each side is parsed separately, so equality must come from content, not from sharing one
        // list.
        assertTrue(ListCompareUtil.isSame(manual("2020-01-01").getData().getInstruction(), manual("2020-01-01").getData().getInstruction()));
        assertFalse(ListCompareUtil.isSame(manual("2020-01-01").getData().getInstruction(), manual("2021-05-05").getData().getInstruction()));
    }

    @Test
    public void faqCacheIsReplacedOnlyWhenAnAnswerChanged() {
        assertTrue(ListCompareUtil.isSameEnList(faq("A").getData().getQuestions().getEn(), faq("A").getData().getQuestions().getEn()));
        assertFalse(ListCompareUtil.isSameEnList(faq("A").getData().getQuestions().getEn(), faq("B").getData().getQuestions().getEn()));
    }
}
