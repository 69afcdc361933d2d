package com.download.ytb.home.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the pages made of shelves: the walk fills typeList, one YtWebTypeBean a shelf. Besides
 * the next-page token it keeps the reload token.
 */
public class YtWebMultiTypeBaseBean extends YtWebBaseBean {

    public List<YtWebTypeBean> typeList = new ArrayList<>();
    public String reloadContinuationData;

    protected YtWebTypeBean parseTypeTitle(JSONObject obj) {
        YtWebTypeBean bean = new YtWebTypeBean();
        bean.title = text(obj, "title");
        return bean;
    }

    protected void parseSubtitle(YtWebTypeBean bean, JSONObject obj) {
        bean.subtitle = text(obj, "subtitle");
    }

    /**
     * Also reads "continuations": [{"reloadContinuationData": {"continuation": "..."}}].
     */
    @Override
    protected void parseContinuations(JSONObject object) {
        super.parseContinuations(object);
        JSONArray array = object.optJSONArray("continuations");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            JSONObject reload = item == null ? null : item.optJSONObject("reloadContinuationData");
            if (reload != null) {
                reloadContinuationData = reload.optString("continuation");
            }
        }
    }
}
