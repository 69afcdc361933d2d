/*
 * Holds the upgrade reply as a read-only tree: Gson fills the fields from matching JSON names, and
 * they are read only through getters. data and android are null when the reply lacks them, so
 * callers check each level in turn. isnotice and isforce stay 0 when absent.
 */
package com.download.ytb.my;

import java.io.Serializable;

/**
 * The reply of cms/app/upgrade (Gson): {"data":{"android":{"dl_url","new_version","isnotice","isforce"}}}.
 * Serializable: AboutActivity takes it from the intent extra "v2mate_update_about".
 */
public class UploadBean implements Serializable {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private AndroidBean android;

        public AndroidBean getAndroid() {
            return android;
        }
    }

    public static class AndroidBean implements Serializable {
        private String dl_url;
        private String new_version;
        private int isnotice;
        private int isforce;

        public String getDl_url() {
            return dl_url;
        }

        public String getNew_version() {
            return new_version;
        }

        public int getIsnotice() {
            return isnotice;
        }

        public int getIsforce() {
            return isforce;
        }
    }
}
