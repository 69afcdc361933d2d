package com.download.ytb.wallet.bean;

/** One withdrawal amount of the cash tab. */
public class WithdrawalCashBean {
    public String unit;
    public int money;
    public boolean checked;
}
