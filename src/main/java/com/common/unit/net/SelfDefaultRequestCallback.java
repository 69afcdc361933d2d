package com.common.unit.net;

import com.alibaba.fastjson.JSON;

/**
 * Callback for the app's own server, whose replies come in a {@link DefaultResponseBean}
 * envelope. onResponse gets the data part (its JSON text, possibly empty) when code is 0; another
 * code goes to onFailure with the server's code and msg, and a reply that is not an envelope to
 * {@link ErrorEnum#PARSE}.
 */
public abstract class SelfDefaultRequestCallback extends DefaultRequestCallback {

    @Override
    void handleBody(String body) {
        DefaultResponseBean bean;
        try {
            bean = JSON.parseObject(body, DefaultResponseBean.class);
        } catch (Exception e) {
            onFailure(ErrorEnum.PARSE.getId(), String.valueOf(e));
            return;
        }
        if (bean == null) {
            onFailure(ErrorEnum.PARSE.getId(), "not an envelope: " + body);
            return;
        }
        if (bean.code != 0) {
            onFailure(bean.code, bean.msg);
            return;
        }
        onResponse(bean.data);
    }
}
