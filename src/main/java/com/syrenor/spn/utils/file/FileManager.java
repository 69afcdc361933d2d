/*
 * Opens a file in another app by guessing its MIME type from the path and firing a view intent.
 * Certificate types are routed instead to the system certificate installer, with the file's bytes
 * attached. doOpenFile first gets a type from getFileTypeFromPath, which tries the platform
 * MimeTypeMap on the extension and then a fixed table of path suffixes. It then checks
 * sCertMapping to choose between the generic view intent and processCertification. A launch
 * failure is shown to the user as a toast.
 */
package com.syrenor.spn.utils.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.security.KeyChain;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.syrenor.spn.BrowserUtil;
import com.syrenor.spn.R;
import com.syrenor.spn.ui.ToastUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

public class FileManager {
    /**
     * Maps certificate MIME types to the extra key the KeyChain install intent is given. The three
     * X.509 forms use "CERT" and PKCS#12 uses "PKCS12"; only types present here are treated as
     * certificates.
     */
    private static HashMap<String, String> sCertMapping;

    static {
        sCertMapping = new HashMap<>();

        sCertMapping.put("application/x-x509-user-cert", "CERT");
        sCertMapping.put("application/x-x509-ca-cert", "CERT");
        sCertMapping.put("application/pkix-cert", "CERT");
        sCertMapping.put("application/x-pkcs12", "PKCS12");
    }

    /**
     * Plain suffix test with no case folding, so callers lowercase first. A null or empty str
     * returns false before morestrs is read.
     */
    public static boolean endWith(String str, String[] morestrs) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < morestrs.length; i++) {
            if (str.endsWith(morestrs[i])) {
                return true;
            }
        }

        return false;
    }

    public static void doOpenFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = BrowserUtil.INSTANCE.getUriForFilePath(path);
        String type = getFileTypeFromPath(path);
        if (type != null) {
            if (isCertificationType(type, path)) {
                intent = processCertification(uri, type, path);
            } else {
                // NEW_TASK lets a non-Activity context start the viewer. On Android N and later,
                // the grant flags let the receiving app read and write through the Uri.
                intent.setDataAndType(uri, type);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }

            // Covers any launch failure, such as no app handling the type, by showing the "no
            // application" toast instead of crashing.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                ToastUtil.show(context, R.string.download_no_application_title);
                e.printStackTrace();
            }
        }
    }

    public static String getFileTypeFromPath(String path) {
        String type;
        String fname = getExtensionName(path);
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fname);
        if (type == null) {
            // The whole path is lowercased so that "CLIP.MKV" matches "mkv".
            String ext = path.toLowerCase();
            if (endWith(ext, new String[]{"mp3", "wav", "wma", "m4a"})) {
                type = "audio/*";
            } else if (endWith(ext, new String[]{"mp4", "flv", "rmvb", "rm", "mkv", "wmv"})) {
                type = "video/*";
            } else if (endWith(ext, new String[]{"apk"})) {
                type = "application/vnd.android.package-archive";
            } else if (endWith(ext, new String[]{"html", "htm", "xhtml", ".webarchivexml", "dzq"})) {
                type = "text/html";
            } else if (endWith(ext, new String[]{"jpg", "jpeg", "png", "bmp", "gif"})) {
                type = "image/*";
            } else if (endWith(ext, new String[]{"pdf"})) {
                type = "application/pdf";
            } else if (endWith(ext, new String[]{"txt", "log", "dat"})) {
                type = "text/plain";
            } else if (endWith(ext, new String[]{"chm"})) {
                type = "application/x-chm";
            } else if (endWith(ext, new String[]{"doc", "docx"})) {
                type = "application/msword";
            } else {
                type = "text/*";
            }
        }
        return type;
    }

    /**
     * True only when type has a non-empty entry in sCertMapping, matched with exact case.
     */
    private static boolean isCertificationType(String type, String path) {
        if (TextUtils.isEmpty(type)) {
            return false;
        }

        if (!TextUtils.isEmpty(sCertMapping.get(type))) {
            return true;
        }

        return false;
    }

    /**
     * Lowercases before the lookup. It returns "" for an empty type and the mapped key otherwise,
     * or null when the type is unmapped, because a HashMap miss gives null.
     */
    private static String getMappingExtraName(String type) {
        String extraName = "";
        try {
            if (TextUtils.isEmpty(type)) {
                return "";
            }

            type = type.toLowerCase();
            extraName = sCertMapping.get(type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return extraName;
    }

    private static Intent processCertification(Uri uri, String type, String path) {
        Intent intent = KeyChain.createInstallIntent();
        intent.setDataAndType(uri, type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        InputStream is = null;
        try {
            byte buf[] = new byte[2048];
            int len = -1;
            if (path.startsWith("file://")) {
                path = path.replace("file://", "");
            }
            is = new FileInputStream(path);

            // The buffer starts at 4096 bytes and grows only after a full 2048-byte read that
            // leaves too little room. Reading two full chunks brings index to 4096, and 4096 +
            // 2048 > 4096, so the buffer is reallocated to 4096 + 4096 = 8192.
            byte[] value = new byte[4096];
            int index = 0;
            while ((len = is.read(buf)) != -1) {
                System.arraycopy(buf, 0, value, index, len);
                index += len;
                if (len >= 2048 && index + 2048 > value.length) {
                    byte[] newValue = new byte[index + 2048 * 2];
                    System.arraycopy(value, 0, newValue, 0, value.length);
                    value = newValue;
                }
            }

            String extra = getMappingExtraName(type);
            if (!TextUtils.isEmpty(extra)) {
                // copyOf trims the buffer to the index bytes actually read.
                intent.putExtra(extra, Arrays.copyOf(value, index));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A failure while closing the stream is ignored.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }

        }


        return intent;
    }

    /**
     * Returns the text after the last dot, or "" when there is no dot or the dot is the final
     * character: "a.tar.gz" gives "gz" and "name." gives "".
     */
    public static String getExtensionName(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "";
        }
        if ((filename.lastIndexOf(".") >= 0) && (filename.lastIndexOf(".") != filename.length() - 1)) {
            return filename.substring(filename.lastIndexOf(".") + 1);
        }
        return "";
    }

    /**
     * Cuts at the last dot only when it is past position 0, so ".hidden" comes back unchanged and
     * "a.b.c" becomes "a.b".
     */
    public static String removeExtensionName(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "";
        }

        int index = filename.lastIndexOf(".");
        if (index > 0) {
            filename = filename.substring(0, index);
        }

        return filename;
    }


}
