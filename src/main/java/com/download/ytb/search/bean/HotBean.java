/*
 * Plain data holder for one entry of a hot list read from JSON.
 */
package com.download.ytb.search.bean;

public class HotBean {

    public String text;
    public String title;
    public String url;
    public int bg;
    public int logo;
    public String color;
    public int flag;
}
