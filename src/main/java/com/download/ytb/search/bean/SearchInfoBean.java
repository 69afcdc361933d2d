/*
 * Mutable holder for one search result's fields and its download state; the play-preparation
 * fields come from the parent class.
 */
package com.download.ytb.search.bean;

import com.download.ytb.details.preAnalysis.ContainPreparePlayParameter;
import com.syravel.down.webdata.bean.WebDownInfo;

public class SearchInfoBean extends ContainPreparePlayParameter{
    public String title;
    public String id;
    public String uploaderName;
    public long viewCount;
    public String thumbnailUrl;
    public String downurl;
    public long dur;
    public boolean downing = false;
    public WebDownInfo mDownInfo;

}
