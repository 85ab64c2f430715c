/*
 * Maps the getVersion reply down to VersionBean, which carries the version, a testversion,
 * android_reource and introduction texts in Chinese and English. Only VersionBean implements
 * Serializable. Version and DataBean do not, so writing the whole reply with Java serialization
 * would throw NotSerializableException; only the inner bean can be cached.
 */
package com.evnotec.bean;

import java.io.Serializable;

import org.xutils.http.annotation.HttpResponse;

/**
 * Reply of getVersion: the latest firmware-database package; its VersionBean is cached under "Version".
 */
@HttpResponse(parser = Result.class)
public class Version {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private VersionBean version;

        public VersionBean getVersion() {
            return version;
        }

        public void setVersion(VersionBean version) {
            this.version = version;
        }

        /**
         * version and testversion are both plain Strings; nothing here orders or compares them, so
         * any check of which is newer happens in the caller.
         */
        public static class VersionBean implements Serializable {
            private String version;
            private String testversion;
            private String android_reource;
            private String ch_introduce;
            private String en_introduce;

            public String getVersion() {
                return version;
            }

            public void setVersion(String version) {
                this.version = version;
            }

            public String getTestversion() {
                return testversion;
            }

            public void setTestversion(String testversion) {
                this.testversion = testversion;
            }

            public String getAndroid_reource() {
                return android_reource;
            }

            public void setAndroid_reource(String android_reource) {
                this.android_reource = android_reource;
            }

            public String getCh_introduce() {
                return ch_introduce;
            }

            public void setCh_introduce(String ch_introduce) {
                this.ch_introduce = ch_introduce;
            }

            public String getEn_introduce() {
                return en_introduce;
            }

            public void setEn_introduce(String en_introduce) {
                this.en_introduce = en_introduce;
            }
        }
    }
}
