package com.download.ytb.home.bean;

/**
 * One icon of a share row: the icon, its label and optional icon/background colours ("#rrggbb").
 */
public class ResourceBean {
    public int resId;
    public String title;
    public String srcColor;
    public String bgColor;
}
