package com.syrenor.spn.vpn.bean;

import java.util.List;

/**
 * The vpn/task/index reply: the per-user share link, the time totals in seconds (all, from
 * invites, free today), the number of friends invited and the daily tasks.
 */
public class VPNTaskTimeBean {
    public String share_url;
    private String time_total;
    private String time_invite;
    private String time_today;
    private String friends;
    private List<TaskBean> task;

    public String getTime_total() {
        return time_total;
    }

    public void setTime_total(String time_total) {
        this.time_total = time_total;
    }

    public String getTime_invite() {
        return time_invite;
    }

    public void setTime_invite(String time_invite) {
        this.time_invite = time_invite;
    }

    public String getTime_today() {
        return time_today;
    }

    public void setTime_today(String time_today) {
        this.time_today = time_today;
    }

    public String getFriends() {
        return friends;
    }

    public void setFriends(String friends) {
        this.friends = friends;
    }

    public List<TaskBean> getTask() {
        return task;
    }

    public void setTask(List<TaskBean> task) {
        this.task = task;
    }

    /**
     * One daily task row: the server's fields (status "1" = claimed, "0" = open) and the row's
     * icon and button text set by the screen.
     */
    public static class TaskBean {
        public String title;
        public String sub_title;
        public String tasktype;
        public String status;
        public int iconResId;
        public String btnText;
    }
}
