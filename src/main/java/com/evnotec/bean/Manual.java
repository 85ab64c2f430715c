/*
 * Maps the manual-list reply: data holds an instruction list, and each entry has a name, the src
 * of its file and an updated_at text. Every level implements Serializable, so the reply can be
 * cached whole in manual.json and read back as one object.
 */
package com.evnotec.bean;

import java.io.Serializable;
import java.util.List;

import org.xutils.http.annotation.HttpResponse;

/**
 * Manual list reply: one zipped PDF per entry; cached serialized in manual.json.
 */
@HttpResponse(parser = Result.class)
public class Manual implements Serializable {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean implements Serializable {
        private List<InstructionBean> instruction;

        public List<InstructionBean> getInstruction() {
            return instruction;
        }

        public void setInstruction(List<InstructionBean> instruction) {
            this.instruction = instruction;
        }

        public static class InstructionBean implements Serializable {
            private String name;
            private String src;
            /**
             * updated_at stays a String; nothing here parses it into a time, so any comparison
             * between entries works on the raw text.
             */
            private String updated_at;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getSrc() {
                return src;
            }

            public void setSrc(String src) {
                this.src = src;
            }

            public String getUpdated_at() {
                return updated_at;
            }

            public void setUpdated_at(String updated_at) {
                this.updated_at = updated_at;
            }
        }
    }
}
