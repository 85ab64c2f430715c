/*
 * Immutable guide entry holding a channel, title, content and an int id, all set once by the
 * constructor.
 */
package com.evnotec.bean;

import java.io.Serializable;

public class Guide implements Serializable {
    private String channel;
    private String title;
    private String content;
    private int ivId ;

    public Guide(String channel, String title, String content, int ivId) {
        this.channel = channel;
        this.title = title;
        this.content = content;
        this.ivId = ivId;
    }

    public String getChannel() {
        return channel;
    }
    public String getTitle() {
        return title;
    }
    public String getContent() {
        return content;
    }
    public int getIvId() {
        return ivId;
    }

}
