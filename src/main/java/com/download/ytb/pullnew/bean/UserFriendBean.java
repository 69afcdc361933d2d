/*
 * Parsed friend list: a status code plus data.list, with one entry per invited friend giving
 * avatar, name and the amount that friend added.
 */
package com.download.ytb.pullnew.bean;

import java.util.List;

/** Gson target of act/cash/getfriendlist: the friends the user invited. */
public class UserFriendBean {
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
             * add_moneynum stays a String. A missing data object or list comes back null, so
             * readers check before iterating.
             */
            private String add_moneynum;

            public String getThumb() {
                return thumb;
            }

            public String getName() {
                return name;
            }

            public String getAdd_moneynum() {
                return add_moneynum;
            }
        }
    }
}
