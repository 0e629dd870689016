/*
 * Gson response for search_record_list: a code, error text and a list of records, each with a
 * similarity string, a result count and a created_at string.
 */
package com.valvatec.priavcyshield.mvp.bean;

import java.util.List;

public class RecordBean {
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

    public static class DataBean {
        private String similarity;
        private int c;//结果数
        /**
         * Kept as text, because Gson does not parse it as a date.
         */
        private String created_at;

        public String getSimilarity() {
            return similarity;
        }

        public int getC() {
            return c;
        }

        public String getCreated_at() {
            return created_at;
        }
    }
}
