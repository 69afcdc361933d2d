package com.download.ytb.wallet.bean;

/**
 * One wallet record (coin/act/record): time in seconds, amount, category, the description (form)
 * and the state (0 pending).
 */
public class WalletHistoryBean {
    public int time;
    public int num;
    public int category;
    public String form;
    public int state;
}
