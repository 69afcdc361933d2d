/*
 * Wraps a list of CheckInItemEntity in a nested data object; getData and getList return null while
 * their fields are unset.
 */
package com.download.ytb.reward.checkin.entity;

import java.util.List;

public class CheckInStatusBean {
    private DataBean data;

    public static class DataBean {
        List<CheckInItemEntity> list;

        public List<CheckInItemEntity> getList() {
            return list;
        }
    }

    public DataBean getData() {
        return data;
    }

}
