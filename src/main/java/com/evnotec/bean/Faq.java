/*
 * Maps the FAQ reply as nested beans: data, then questions, then the ch and en lists, where each
 * entry is a question and answer pair. Every level implements Serializable, so the whole reply can
 * be written to its cache file and read back as one object. Unlike Account, it does not extend
 * Result, so it carries no status fields of its own.
 */
package com.evnotec.bean;

import java.io.Serializable;
import java.util.List;

import org.xutils.http.annotation.HttpResponse;

/**
 * FAQ reply: questions with answers, one list per language; cached serialized in faq.json.
 */
@HttpResponse(parser = Result.class)
public class Faq implements Serializable {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean implements Serializable {
        private QuestionsBean questions;

        public QuestionsBean getQuestions() {
            return questions;
        }

        public void setQuestions(QuestionsBean questions) {
            this.questions = questions;
        }

        /**
         * A caller choosing a language has to pick getCh or getEn itself; nothing here selects one
         * by locale.
         */
        public static class QuestionsBean implements Serializable {
            private List<ChBean> ch;
            private List<EnBean> en;

            public List<ChBean> getCh() {
                return ch;
            }

            public void setCh(List<ChBean> ch) {
                this.ch = ch;
            }

            public List<EnBean> getEn() {
                return en;
            }

            public void setEn(List<EnBean> en) {
                this.en = en;
            }

            /**
             * ChBean and EnBean have the same fields but are separate types, so a list of one
             * cannot be assigned to or handled as a list of the other.
             */
            public static class ChBean implements Serializable {
                private String question;
                private String answer;

                public String getQuestion() {
                    return question;
                }

                public void setQuestion(String question) {
                    this.question = question;
                }

                public String getAnswer() {
                    return answer;
                }

                public void setAnswer(String answer) {
                    this.answer = answer;
                }
            }

            public static class EnBean implements Serializable {
                private String question;
                private String answer;

                public String getQuestion() {
                    return question;
                }

                public void setQuestion(String question) {
                    this.question = question;
                }

                public String getAnswer() {
                    return answer;
                }

                public void setAnswer(String answer) {
                    this.answer = answer;
                }
            }
        }
    }
}
