package com.common.unit.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Callback for the app's own server, whose replies are JSON objects with code and msg (see
 * {@link DefaultResponseBean}). A code other than 0 goes to onFailure with the server's code and
 * msg; with code 0 (or none) onResponse gets the data part as JSON text, or the whole reply when
 * it has no data. A reply that is not a JSON object gives {@link ErrorEnum#PARSE}. Made with
 * anyReply true, it hands every reply of the server to onResponse, whatever its code.
 */
public abstract class SelfDefaultRequestCallback extends DefaultRequestCallback {

    private final boolean anyReply;

    public SelfDefaultRequestCallback() {
        this(false);
    }

    public SelfDefaultRequestCallback(boolean anyReply) {
        this.anyReply = anyReply;
    }

    @Override
    void handleBody(String body) {
        JSONObject reply;
        try {
            reply = JSON.parseObject(body);
        } catch (Exception e) {
            onFailure(ErrorEnum.PARSE.getId(), String.valueOf(e));
            return;
        }
        if (reply == null) {
            onFailure(ErrorEnum.PARSE.getId(), "not a JSON object: " + body);
            return;
        }
        int code = reply.getIntValue("code");
        if (code != 0 && !anyReply) {
            onFailure(code, reply.getString("msg"));
            return;
        }
        onResponse(reply.containsKey("data") ? reply.getString("data") : body);
    }
}
