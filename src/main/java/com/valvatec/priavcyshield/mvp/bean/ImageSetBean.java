/*
 * Gson response for offline_img_set: a code, error text and a data object carrying a created_at
 * string, all exposed only through getters.
 */
package com.valvatec.priavcyshield.mvp.bean;

public class ImageSetBean {
    private int code;
    private String error;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String created_at;

        public String getCreated_at() {
            return created_at;
        }
    }
}
