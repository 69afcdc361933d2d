/*
 * Reads the current text from the system clipboard, trimmed, through one lazily created shared
 * instance. On API levels above 11 it takes the first item of the primary clip; on older levels it
 * uses the text clipboard service. An empty clipboard, a clip with no text, or any thrown
 * exception gives null instead of an error.
 */
package com.download.ytb.search.manager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

public class SearchCopyManager {

    private static volatile SearchCopyManager sInstance;

    /**
     * Double-checked locking: the volatile field lets other threads see a fully built instance,
     * and the lock is taken only while the instance is still null.
     */
    public static SearchCopyManager getInstance() {
        if (sInstance == null) {
            synchronized (SearchCopyManager.class) {
                if (sInstance == null) {
                    sInstance = new SearchCopyManager();
                }

            }
        }
        return sInstance;
    }

    /**
     * 从系统剪切板获取
     */
    public String pasteStringFromSystem(Context context) {
        // Stays null unless text is found, so callers must handle null for an empty clipboard, a
        // non-text clip or a swallowed exception.
        String paste = null;
        try {
            // 兼容老版本
            if (Build.VERSION.SDK_INT > 11) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = clipboard.getPrimaryClip();
                ClipData.Item clipText = null;
                if (clipData != null) {
                    // Only the first item is read; later items of a multi-item clip are ignored.
                    clipText = clipData.getItemAt(0);
                }
                if (clipText != null && clipText.getText() != null) {
                    paste = clipText.getText().toString();
                    paste = paste.trim();
                }
            } else {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                CharSequence charSequence =  clipboard.getText();
                if (charSequence != null) {
                    paste = charSequence.toString();
                    paste = paste.trim();
                }
            }
        } catch (Exception e) {
        }
        return paste;
    }
}
