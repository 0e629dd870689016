/*
 * Gson response for user_info: a code and a data object describing one user, with a phone number,
 * a membership level, three usage counters and a time limit.
 */
package com.valvatec.priavcyshield.mvp.bean;

public class UserBean {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private UserInfoBean user_info;

        public UserInfoBean getUser_info() {
            return user_info;
        }

        public static class UserInfoBean {
            private String phone;
            private int level;//0游客 1月会员 2季会员 3年会员
            private int free_times;
            private int general_times;
            private int times;
            /**
             * Declared as Object so Gson accepts any JSON type here: a string arrives as String, a
             * number as Double, and null as null. Callers must check the type before formatting
             * it.
             */
            private Object time_limit;//"yyyy-MM-dd HH:mm:ss"

            public String getPhone() {
                return phone;
            }

            public int getLevel() {
                return level;
            }

            public int getFree_times() {
                return free_times;
            }

            public int getGeneral_times() {
                return general_times;
            }

            public int getTimes() {
                return times;
            }

            public Object getTime_limit() {
                return time_limit;
            }
        }
    }
}
