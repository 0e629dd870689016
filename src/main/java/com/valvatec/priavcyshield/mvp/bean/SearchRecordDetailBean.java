/*
 * Gson response for search_record_detail: a code, error text and a list of matches. Each match has
 * a similarity string, an image URL, a small base64 image and a source URL.
 */
package com.valvatec.priavcyshield.mvp.bean;

import java.util.List;

public class SearchRecordDetailBean {
    private int code;
    private String error;
    private List<DataBean> data;

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public List<DataBean> getData() {
        return data;
    }

    /**
     * Every field is a string, and any missing key stays null, so callers must check each one
     * before use.
     */
    public static class DataBean {
        private String similarity;
        private String url_to_image;
        private String small_base64;
        private String url_to_source;

        public String getSimilarity() {
            return similarity;
        }

        public String getUrl_to_image() {
            return url_to_image;
        }

        public String getSmall_base64() {
            return small_base64;
        }

        public String getUrl_to_source() {
            return url_to_source;
        }
    }
}
