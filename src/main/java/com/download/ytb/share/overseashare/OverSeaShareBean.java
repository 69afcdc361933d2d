package com.download.ytb.share.overseashare;

import java.util.List;

/** What to share: a link (url, contentDescription), an image or images, or a video. */
public class OverSeaShareBean {
    public OverSeaShareEnum shareEnum;
    public String url;
    public String contentDescription;
    public String imagePath;
    public List<String> imagePathList;
    public String videoPath;
}
