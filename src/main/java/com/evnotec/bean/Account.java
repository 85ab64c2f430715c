/*
 * Response bean that the Result parser fills. It takes its status fields from Result and adds the
 * user record in data.
 */
package com.evnotec.bean;

import java.io.Serializable;

import org.xutils.http.annotation.HttpResponse;

/**
 * Reply of login, third-party login, sign-up and profile edits: success 1 = OK, data = the user,
 * cached under "Account".
 */
@HttpResponse(parser = Result.class)
public class Account extends Result {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Serializable, so the user record can be written to the cache on its own, apart from the
     * reply that carried it.
     */
    public static class DataBean implements Serializable {
        private String id;
        private String username;
        private String address;
        private String headerimg;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getHeaderimg() {
            return headerimg;
        }

        public void setHeaderimg(String headerimg) {
            this.headerimg = headerimg;
        }
    }
}
