package com.download.ytb.wallet.bean;

/** One withdrawal method (channel) of the cash tab. */
public class WithdrawalMethodBean {
    public String id;
    public String name;
    public String logo;
    public boolean checked;
}
