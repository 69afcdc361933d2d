package com.download.ytb.ytbdataunit;

import java.util.List;

/**
 * The videos an analysis hands on to the download screens.
 */
public class YtbOutData {
    public List<VideoDetails> mVideoDetailsList;
}
