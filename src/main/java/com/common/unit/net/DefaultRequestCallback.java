package com.common.unit.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OkHttp callback that hands over the body as a string. Both methods run on the OkHttp thread.
 * A failed call or an HTTP status outside 2xx gives {@link ErrorEnum#NET}, an empty body
 * {@link ErrorEnum#EMPTY}.
 */
public abstract class DefaultRequestCallback implements Callback {

    public abstract void onResponse(String body);

    public abstract void onFailure(int code, String msg);

    @Override
    public void onFailure(Call call, IOException e) {
        onFailure(ErrorEnum.NET.getId(), String.valueOf(e));
    }

    @Override
    public void onResponse(Call call, Response response) {
        String body;
        try (ResponseBody responseBody = response.body()) {
            if (!response.isSuccessful()) {
                onFailure(ErrorEnum.NET.getId(), "HTTP " + response.code() + " " + response.message());
                return;
            }
            body = responseBody == null ? null : responseBody.string();
        } catch (IOException e) {
            onFailure(ErrorEnum.NET.getId(), String.valueOf(e));
            return;
        }
        if (body == null || body.isEmpty()) {
            onFailure(ErrorEnum.EMPTY.getId(), "empty body");
            return;
        }
        handleBody(body);
    }

    /**
     * Takes a non-empty 2xx body; subclasses may unwrap it first.
     */
    void handleBody(String body) {
        onResponse(body);
    }
}
