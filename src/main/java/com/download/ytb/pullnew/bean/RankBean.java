/*
 * Holds the parsed ranking response, a status code and a data block whose list carries one entry
 * per ranked user. Gson fills each field from the JSON key of the same name.
 */
package com.download.ytb.pullnew.bean;

import java.util.List;

/** Gson target of act/cash/getrank: the invite ranking. */
public class RankBean {
    /**
     * Snake_case names such as real_moneynum must stay as they are, since Gson matches them to the
     * keys by name.
     */
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean {
            private String thumb;
            private String name;
            /**
             * rank is an int, but the money amount stays a String, so any formatting or arithmetic
             * on it is left to the caller.
             */
            private int rank;
            private String real_moneynum;

            public String getThumb() {
                return thumb;
            }

            public String getName() {
                return name;
            }

            public int getRank() {
                return rank;
            }

            public String getReal_moneynum() {
                return real_moneynum;
            }
        }
    }
}
