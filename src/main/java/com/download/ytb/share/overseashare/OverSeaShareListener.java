package com.download.ytb.share.overseashare;

/**
 * The outcome of a share. Fail codes: 16 an exception (its message first in args), 17 nothing to
 * share, 18 the app is not installed, 32 a bad file path, 33 the file does not exist.
 */
public interface OverSeaShareListener {
    void onSuccess(OverSeaShareTypeEnum shareTypeEnum, Object... args);

    void onFail(OverSeaShareTypeEnum shareTypeEnum, int errorType, Object... args);
}
