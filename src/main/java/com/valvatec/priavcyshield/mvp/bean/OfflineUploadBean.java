/*
 * Gson response for offline_uploads: a code, error text, and a list of face entries, each holding
 * an id and a base64 image string.
 */
package com.valvatec.priavcyshield.mvp.bean;

import java.util.List;

public class OfflineUploadBean {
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
        /**
         * Stays null when the response has no face_info key, because Gson leaves absent fields
         * unset.
         */
        private List<FaceInfoBean> face_info;

        public List<FaceInfoBean> getFace_info() {
            return face_info;
        }

        public static class FaceInfoBean {
            private String id;
            private String face_base64;

            public String getId() {
                return id;
            }

            public String getFace_base64() {
                return face_base64;
            }
        }
    }
}
