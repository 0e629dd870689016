/*
 * Gson response shared by one_click_login and app_login: a code, error text, and a data object
 * with the session token and the user's phone number. Field names must match the JSON keys,
 * because Gson maps values by field name.
 */
package com.valvatec.priavcyshield.mvp.bean;

public class LoginBean {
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
        private String token;
        private UserInfoBean user_info;

        public String getToken() {
            return token;
        }

        public UserInfoBean getUser_info() {
            return user_info;
        }

        public static class UserInfoBean {
            private String phone;

            public String getPhone() {
                return phone;
            }
        }
    }
}
