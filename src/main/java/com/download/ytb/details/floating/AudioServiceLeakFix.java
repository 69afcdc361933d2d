package com.download.ytb.details.floating;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * A service's base context whose AudioManager comes from the application context, so the audio
 * service does not keep the service alive after it is destroyed.
 */
public class AudioServiceLeakFix extends ContextWrapper {

    private AudioServiceLeakFix(Context base) {
        super(base);
    }

    public static Context preventLeakOf(Context base) {
        return new AudioServiceLeakFix(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.AUDIO_SERVICE.equals(name)) {
            return getApplicationContext().getSystemService(name);
        }
        return super.getSystemService(name);
    }
}
