package com.download.ytb.home.bean;

import java.util.ArrayList;

/**
 * One shelf of a page: its title and subtitle and the items it lists.
 */
public class YtWebTypeBean {
    public String title;
    public String subtitle;
    public ArrayList<YtWebBaseBean.ItemBean> dataList = new ArrayList<>();
}
