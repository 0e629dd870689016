/*
 * Gson response for appversion: a code and a data object with the latest version string, an
 * update-status number and the update notes text.
 */
package com.valvatec.priavcyshield.mvp.bean;

public class VersionBean {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String version;//x.y.z
        /**
         * An absent up_status reads as 0, which matches neither of the listed values.
         */
        private int up_status;//1强制更新 2可选更新
        private String content;

        public String getVersion() {
            return version;
        }

        public int getUp_status() {
            return up_status;
        }

        public String getContent() {
            return content;
        }
    }
}
