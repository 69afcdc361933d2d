/*
 * Holds one downloadable variant of a media item (resolution label, format, URLs, selection flag
 * and byte sizes) and builds lists of these from three input shapes: a parsed post node, a JSON
 * array of text/url entries, and a JSON object with a video array. Each builder skips entries
 * without a download URL and returns null when the input itself is missing. The JSON builders
 * catch parse errors and return the entries added before the failure. CheckAdapter reads and
 * writes the size fields.
 */
package com.syrenor.spn.downwebvideo;

import android.text.TextUtils;

import com.web.commom.CommenUtil;
import com.syravel.down.webdata.bean.ins.EdgesBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownCheckBean implements Serializable{
    public String resolution;
    public String format;
    public String downloadurl;
    public String name;
    public String audioformat;
    public String durationStr;
    public String downloadaudiourl;
    public boolean checked;
    /**
     * Total bytes to show; 0 means not yet known, and CheckAdapter stores 2 to mark a failed URL.
     */
    public long size = 0;
    /**
     * Video byte count from the size request; when nonzero, CheckAdapter rebuilds size from it
     * plus the shared audio size.
     */
    public long videosize;
    /**
     * Any nonzero value becomes CheckAdapter's shared audio size for all rows.
     */
    public long audiosize;

    /**
     * A video gives at most one entry, a carousel gives one entry per child using its display URL,
     * and a single image gives the last entry of display_resources. Resolution is the width plus
     * "p", so width 1080 becomes "1080p".
     */
    public static List<DownCheckBean> getInsCheckBean(EdgesBean dataBean) {
        if (dataBean==null||dataBean.node==null) return null;
        List<DownCheckBean> list = new ArrayList<>();
        if (dataBean.node.is_video){
            DownCheckBean downloadBeanl = new DownCheckBean();
            downloadBeanl.resolution = dataBean.node.dimensions.width+"p";
            downloadBeanl.downloadurl = dataBean.node.video_url;
            downloadBeanl.format = CommenUtil.isFormat(dataBean.node.video_url);
            downloadBeanl.name = "Instagram_";
            // A zero duration leaves durationStr null.
            if (dataBean.node.video_duration!=0.0){
                downloadBeanl.durationStr = CommenUtil.secToTime((long)dataBean.node.video_duration);
            }
            if (!TextUtils.isEmpty(downloadBeanl.downloadurl)) list.add(downloadBeanl);
        }else {
            if(dataBean.node.edge_sidecar_to_children!=null && dataBean.node.edge_sidecar_to_children.edges!=null && dataBean.node.edge_sidecar_to_children.edges.size()>0){
                for(int i = 0; i<dataBean.node.edge_sidecar_to_children.edges.size();i++) {
                    DownCheckBean downloadBeanl = new DownCheckBean();
                    downloadBeanl.resolution = dataBean.node.edge_sidecar_to_children.edges.get(i).node.dimensions.width+"p";
                    downloadBeanl.downloadurl = dataBean.node.edge_sidecar_to_children.edges.get(i).node.display_url;
                    downloadBeanl.format = CommenUtil.isFormat(downloadBeanl.downloadurl);
                    if (!TextUtils.isEmpty(downloadBeanl.downloadurl)) list.add(downloadBeanl);
                }
            }else {
                DownCheckBean downloadBeanl = new DownCheckBean();
                // With fewer than two display resources the bean keeps a null URL and is not
                // added, so the list comes back empty.
                if (dataBean.node.display_resources!=null&&dataBean.node.display_resources.size()>1){
                    downloadBeanl.resolution = dataBean.node.display_resources.get(dataBean.node.display_resources.size()-1).config_width+"p";
                    downloadBeanl.downloadurl = dataBean.node.display_resources.get(dataBean.node.display_resources.size()-1).src;
                    downloadBeanl.format = CommenUtil.isFormat(downloadBeanl.downloadurl);
                }
                if (!TextUtils.isEmpty(downloadBeanl.downloadurl)) list.add(downloadBeanl);
            }
        }
        return list;
    }

    /**
     * Expects a JSON array of objects with text and url fields, after a fixed marker string is
     * removed from the whole input; returns null if nothing is left.
     */
    public static List<DownCheckBean> parsePornJSON(String json) {
        if (TextUtils.isEmpty(json)) return null;
        List<DownCheckBean> downCheckBeans = new ArrayList<>();
        try {
            json = json.replace("pornhub","");
            if (TextUtils.isEmpty(json))return null;
            JSONArray jsonArray = new JSONArray(json);
            for (int i=0;i<jsonArray.length();i++){
                DownCheckBean downloadBean = new DownCheckBean();
                JSONObject object = (JSONObject) jsonArray.get(i);
                downloadBean.resolution = object.optString("text");
                downloadBean.downloadurl = object.optString("url");
                downloadBean.format = CommenUtil.isFormat(downloadBean.downloadurl);
                if (!TextUtils.isEmpty(downloadBean.downloadurl)) downCheckBeans.add(downloadBean);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return downCheckBeans;
    }

    /**
     * Expects an object whose video array holds quality, src and type; returns null if the array
     * is missing or empty. A missing quality defaults to 360p, and a missing type falls back to
     * the format taken from the URL.
     */
    public static List<DownCheckBean> parseSqJSON(String json) {
        if (TextUtils.isEmpty(json)) return null;
        List<DownCheckBean> downCheckBeans = new ArrayList<>();
        try {
            json = json.replace("v2mate","");
            if (TextUtils.isEmpty(json))return null;
            JSONObject jSONObject = new JSONObject(json);
            JSONArray jsonArray = jSONObject.optJSONArray("video");
            if (jsonArray==null||jsonArray.length()==0)return null;
            for (int i=0;i<jsonArray.length();i++){
                DownCheckBean downloadBean = new DownCheckBean();
                JSONObject object = (JSONObject) jsonArray.get(i);
                String resolution = object.optString("quality");
                if (TextUtils.isEmpty(resolution)) resolution ="360p";
                downloadBean.resolution = resolution;
                downloadBean.downloadurl = object.optString("src");
                String format = object.optString("type");

                if (TextUtils.isEmpty(format)) format =CommenUtil.isFormat(downloadBean.downloadurl);
                downloadBean.format = format;
                if (!TextUtils.isEmpty(downloadBean.downloadurl)) downCheckBeans.add(downloadBean);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // 按照分辨率排序 ，最低到最高
        sortByResolution(downCheckBeans);
        return downCheckBeans;
    }

    /**
     * Compares the numbers before each label's last character, so "1080p" sorts after "720p"
     * because 1080 - 720 > 0. A label without digits before its last character throws
     * NumberFormatException, and parseSqJSON calls this outside its try block.
     */
    private static void sortByResolution(List<DownCheckBean> sourceStr) {
        Collections.sort(sourceStr, (downloadBean, t1) -> {
            int s = Integer.parseInt(downloadBean.resolution.substring(0, downloadBean.resolution.length() - 1));
            int s1 = Integer.parseInt(t1.resolution.substring(0, t1.resolution.length() - 1));
            return s - s1;
        });
    }
}
