/*
 * Gson response for offline_img_get: a code and a data object holding a base64 face image string
 * and its created_at string, filled from JSON keys that match the field names.
 */
package com.valvatec.priavcyshield.mvp.bean;

public class ImgaeGetBean {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String face_base64;
        private String created_at;

        public String getFace_base64() {
            return face_base64;
        }

        public String getCreated_at() {
            return created_at;
        }
    }
}
