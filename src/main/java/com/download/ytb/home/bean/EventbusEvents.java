/*
 * Groups small event payload types as static nested classes; each holds only public fields set by
 * whoever creates it, and the only logic is the ShortsVideoEvent constructor storing a position.
 */
package com.download.ytb.home.bean;

import java.util.ArrayList;

public class EventbusEvents {

    public static class LoginEvent {
        public String from;
    }
    public static class LogoutEvent {
    }
    public static class OpenDrawerEvent {
    }
    public static class ShortsVideoEvent {
        public ShortsVideoEvent(int currentPosition){
            this.currentPosition = currentPosition;
        }
        /**
         * The -1 default never survives construction, because the only constructor runs after this
         * initializer and overwrites it with the passed position.
         */
        public int currentPosition=-1;
    }
    public static class NetConnEvent{
        public boolean isConn;
    }
    public static class GoogleMainYtbShow{
    }
    public static class ForyouEvent{
        public String response;
        public String nextContinuationData;//续接翻页参数
        public boolean isUpdate;//是fetch结果还是续接结果？
        public ArrayList<YtWebBaseBean.ItemBean> dataList;
    }
}
