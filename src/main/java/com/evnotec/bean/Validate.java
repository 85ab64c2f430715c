package com.evnotec.bean;

import org.xutils.http.annotation.HttpResponse;

/**
 * Reply of "send verification code": the code mailed to the user, checked on the client.
 */
@HttpResponse(parser = Result.class)
public class Validate extends Result {
    /**
     * Unlike News and Version, this reply extends Result, so it carries Result's fields as well as
     * data.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String emailcode;

        public String getEmailcode() {
            return emailcode;
        }

        public void setEmailcode(String emailcode) {
            this.emailcode = emailcode;
        }
    }
}
