/*
 * Maps the news reply, which holds two lists at top level, banner and data, instead of one data
 * object. Banner entries carry id, images, title and type, and news items add author and
 * createtime. Every class implements Serializable, so the whole reply can be cached in news.json.
 * All fields are plain Strings, so id, type and createtime reach callers as raw text.
 */
package com.evnotec.bean;

import java.io.Serializable;
import java.util.List;

import org.xutils.http.annotation.HttpResponse;

/**
 * News reply: banner entries and a page of news items; cached serialized in news.json.
 */
@HttpResponse(parser = Result.class)
public class News implements Serializable {
    /**
     * The banner entries and the news page are separate lists, and each is filled on its own from
     * the reply.
     */
    private List<BannerBean> banner;
    private List<DataBean> data;

    public List<BannerBean> getBanner() {
        return banner;
    }

    public void setBanner(List<BannerBean> banner) {
        this.banner = banner;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    public static class BannerBean implements Serializable {
        private String id;
        private String images;
        private String title;
        private String type;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getImages() {
            return images;
        }

        public void setImages(String images) {
            this.images = images;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Here DataBean is the element type of a list, unlike the single data object in Account, Faq
     * and Manual.
     */
    public static class DataBean implements Serializable {
        private String id;
        private String author;
        /**
         * createtime is a String; nothing in this class parses or formats it.
         */
        private String createtime;
        private String images;
        private String title;
        private String type;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getCreatetime() {
            return createtime;
        }

        public void setCreatetime(String createtime) {
            this.createtime = createtime;
        }

        public String getImages() {
            return images;
        }

        public void setImages(String images) {
            this.images = images;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
