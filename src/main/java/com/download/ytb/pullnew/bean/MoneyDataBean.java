package com.download.ytb.pullnew.bean;

/** Gson target of act/cash/newandget: the total the user earned by invites. */
public class MoneyDataBean {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String total_moneynum;

        public String getTotal_moneynum() {
            return total_moneynum;
        }
    }
}
