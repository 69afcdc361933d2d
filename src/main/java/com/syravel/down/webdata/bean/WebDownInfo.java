/*
 * Serializable page-download record with the page's title, cover, URL and lists of stream beans,
 * plus static helpers that format millisecond durations and view counts for display.
 */
package com.syravel.down.webdata.bean;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.List;

/*网页下载数据*/
public class WebDownInfo implements Serializable {
    public String id;
    public String title;
    public String desc;
    public String coverUrl;
    public String webUrl;
    public List<VideoOrAudioStream> videos;
    public List<VideoOrAudioStream> audios;
    public List<VideoOrAudioStream> videoOnlyStreams;
    public String durationStr;

    public static WebDownInfo convertToDwonLoadVideo(Object obj){
        //TODO: 转换为视频文件


        return null;
    }


    /**
     * Takes milliseconds and returns MM:SS, with unpadded hours in front once the duration reaches
     * one hour; zero or negative gives "00:00". Example: 3725000 ms is 3725 s, so minute = 62 % 60
     * = 2 and second = 5, giving "02:05"; one full hour is then prefixed, giving "1:02:05".
     */
    public static String getTimeDuration(long duration){
        String durationStr ="00:00";
        if(duration>0){
            int totalTime = (int)(duration/1000);
            String str="";
            int minute =(totalTime/60)%60;
            if(minute>=10){
                str+=String.valueOf(minute);
            }else {
                str+="0"+(String.valueOf(minute));
            }
            str+=":";
            int second = totalTime%60;
            if(second>=10){
                str+=String.valueOf(second);
            }else {
                str+="0"+(String.valueOf(second));
            }
            durationStr = str;
            if(duration>=1000*60*60){
                durationStr = String.valueOf(duration/(1000*60*60))+":"+durationStr;
            }
        }
        return durationStr;
    }
    /**
     * Non-positive counts are replaced by 1252. The thresholds are strict, so 1000 gives "1000
     * Views" and 1000000 gives "1000K Views". "#.##" keeps at most two decimals and drops trailing
     * zeros, so 1252 gives "1.25K Views" and 1500000 gives "1.5M Views".
     */
    public static String getViewCount_str(long Count) {
        if (Count <= 0) {
            Count = 1252;
        }
        String view_str = "";
        DecimalFormat df = new DecimalFormat("#.##");
        if (Count > 1000000) {
            float ff = Count / (float) 1000000;
            view_str = df.format(ff) + "M Views";
        } else if (Count > 1000) {
            float ff = Count / (float) 1000;
            view_str = df.format(ff) + "K Views";
        } else {
            view_str = Count + " Views";
        }
        return view_str;
    }
}
