/*
 * Models a task status reply made of a code, a message and a data object holding two
 * TaskDetailBean entries. Only getters are declared, so each field keeps its default (0 or null)
 * unless it is set reflectively. toString builds one string that nests the DataBean and
 * TaskDetailBean output.
 */
package com.download.ytb.reward.checkin.entity;

public class TaskStatusBean {

    private int code;
    private String msg;
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    @Override
    public String toString() {
        return "TaskStatusBean{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }

    public static class DataBean {

        /**
         * permission has no getter; DataBean.toString is the only code that reads it.
         */
        TaskDetailBean permission;
        TaskDetailBean notice;

        public TaskDetailBean getNotice() {
            return notice;
        }

        @Override
        public String toString() {
            return "DataBean{" +
                    "permission=" + permission +
                    ", notice=" + notice +
                    '}';
        }
    }

    public static class TaskDetailBean {

        /**
         * Only status has a getter; quantity and rewardtype appear only in toString.
         */
        int status;
        int quantity;
        int rewardtype;

        public int getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "TaskDetailBean{" +
                    "status=" + status +
                    ", quantity=" + quantity +
                    ", rewardtype=" + rewardtype +
                    '}';
        }
    }

}
