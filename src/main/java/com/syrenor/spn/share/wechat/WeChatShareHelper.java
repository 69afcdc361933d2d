/*
 * Builds WeChat open SDK requests for text, images, web pages and GIF emoji, and sends them
 * through one lazily created static IWXAPI. The two public entry points check that com.tencent.mm
 * is installed, pick a sender from the ShareInfo type, and pass scene 1 for the timeline or 0 for
 * a chat. Each image sender scales a 150-pixel square thumbnail, keeps its JPEG within 32 KB using
 * getSizeOfBitmap and compressBitmap, and recycles its bitmaps after sendReq. Every sender except
 * shareWebChatWebPage catches its own exceptions, so a failed share shows the user nothing.
 */
package com.syrenor.spn.share.wechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.syrenor.base.util.PackageUtils;
import com.syrenor.spn.Global;
import com.syrenor.spn.R;
import com.syrenor.spn.settings.MainPreference;
import com.syrenor.spn.share.ShareInfo;
import com.syrenor.spn.ui.ToastUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class WeChatShareHelper {

    /**
     * Thumbnail width and height in pixels; the source is stretched to this square without keeping
     * its aspect ratio, so 600x300 also becomes 150x150.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Used as req.scene: SEND_TIME_LINE by shareWXCircle, SEND_WECHAT by shareWXFriend and
     * shareMotion.
     */
    private static final int SEND_TIME_LINE = 1;
    private static final int SEND_WECHAT = 0;

    /**
     * Set once by initApi and never reset, so every later send reuses the instance built from the
     * first context.
     */
    private static IWXAPI mWxapi;

    /**
     * Holds the application context rather than the caller's, and falls back to
     * Global.getAppContext() for a null context; after creation the argument is ignored and
     * registerApp does not run again.
     */
    public static IWXAPI initApi(Context context) {
        if (mWxapi == null) {
            mWxapi = WXAPIFactory.createWXAPI(
                    context != null ? context.getApplicationContext() : Global.getAppContext(),
                    "YOUR_WX_APP_ID", false);
            mWxapi.registerApp("YOUR_WX_APP_ID");
        }
        return mWxapi;
    }

    /**
     * Appends the current millisecond count to the tag, so "img" at 12345 ms gives "img12345"; two
     * calls with the same tag in the same millisecond yield the same value.
     */
    private static String buildTransaction(final String s) {
        return s == null ? String.valueOf(System.currentTimeMillis()) : s + System.currentTimeMillis();
    }

    /**
     * Returns null for a null src or when its quality-100 JPEG is below maxSize; the callers here
     * invoke it only after that size check has failed. Otherwise JPEG quality drops by 4 per pass
     * (100, 96, 92 and so on) until the output is at most maxSize, and those bytes are returned.
     */
    private static byte[] compressBitmap(Bitmap src, int maxSize) {
        if (src != null) {
            if (getSizeOfBitmap(src) >= maxSize) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int options = 100;
                src.compress(Bitmap.CompressFormat.JPEG, options, baos);
                byte[] bytes = baos.toByteArray();
                while (bytes.length > maxSize) {
                    options -= 4;
                    // Clearing the stream makes each pass measure only the new encoding instead of
                    // appending to the previous one.
                    baos.reset();
                    if (options <= 0) {
                        break;
                    }
                    src.compress(Bitmap.CompressFormat.JPEG, options, baos);
                    bytes = baos.toByteArray();
                }
                return baos.toByteArray();
            }
        }
        return null;
    }

    /**
     * Measures a bitmap by fully encoding it as JPEG at quality 100 and counting the bytes, so
     * each call costs a whole compression; a null bitmap throws.
     */
    private static int getSizeOfBitmap(Bitmap bitmap) {
        ByteArrayOutputStream zipStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, zipStream);
        return zipStream.toByteArray().length;
    }

    /**
     * When the text exceeds 1024 UTF-8 bytes, the description holds its first 1023 bytes decoded
     * with the default charset, while textObj keeps the full text. A null text throws at getBytes
     * and is caught, so nothing is sent.
     */
    public static void shareWebChatText(Context context, String text, int sendTo) {
        try {
            WXTextObject textObj = new WXTextObject();
            textObj.text = text;

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;

            byte[] bytes = text.getBytes("UTF-8");
            if (bytes.length > 1024) {
                msg.description = new String(bytes, 0, 1023);
            } else {
                msg.description = text;
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("text");
            req.message = msg;
            req.scene = sendTo;

            IWXAPI api = initApi(context);
            api.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An OutOfMemoryError while decoding is swallowed and nothing is sent. If decodeFile returns
     * null, the Bitmap overload throws on it (at createScaledBitmap at the latest) and its own
     * catch prints the error.
     */
    public static void shareWebChatImg(Context context, String descripiton, String filepath, int sendTo) {
        try {
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(filepath);
                shareWebChatImg(context, descripiton, bitmap, sendTo);
            } catch (OutOfMemoryError ignored) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller's bitmap is recycled after sendReq and must not be used afterwards. A thumbnail
     * whose quality-100 JPEG exceeds 32 KB goes through compressBitmap; a smaller one is encoded
     * once at quality 85.
     */
    public static void shareWebChatImg(Context context, String descripiton, Bitmap bitmap, int sendTo) {
        try {
            WXImageObject imageObject = new WXImageObject(bitmap);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imageObject;

            Bitmap bmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            if (getSizeOfBitmap(bmp) > 32 * 1024) {
                msg.thumbData = compressBitmap(bmp, 32 * 1024);
            } else {
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
                    byte[] result = output.toByteArray();
                    msg.thumbData = result;
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = sendTo;

            IWXAPI api = initApi(context);
            api.sendReq(req);

            // createScaledBitmap returns the source itself when it is already 150x150, so bmp can
            // be the same object as bitmap; each recycle is therefore guarded by isRecycled.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no outer catch, so a null title, description or bitmap throws to the caller, which
     * shareWebPage catches. The bitmap passed in is recycled at the end.
     */
    public static void shareWebChatWebPage(Context context, String title, String description, String url, Bitmap bitmap, int sendTo) {
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        Bitmap bmp = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
        try {
            // A title over 512 UTF-8 bytes keeps its first 511 bytes, trimmed; a description over
            // 1024 keeps 1023. A 600-byte title, for example, is cut to 511 bytes.
            byte[] bytes = title.getBytes("UTF-8");
            if (bytes.length > 512) {
                title = new String(bytes, 0, 511, "UTF-8").trim();
            }
            bytes = description.getBytes("UTF-8");
            if (bytes.length > 1024) {
                description = new String(bytes, 0, 1023, "UTF-8").trim();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        msg.title = title;
        msg.description = description;
        if (getSizeOfBitmap(bmp) > 32 * 1024) {
            msg.thumbData = compressBitmap(bmp, 32 * 1024);
        } else {
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
                byte[] result = output.toByteArray();
                msg.thumbData = result;
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = sendTo;

        IWXAPI api = initApi(context);
        api.sendReq(req);

        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (!bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    /**
     * The thumbnail source is, in order, the file at getDataPath(), then the bitmap held by
     * ShareInfo, then the bundled share_icon_v2mate drawable. Whichever is chosen is recycled by
     * shareWebChatWebPage, including the ShareInfo's own bitmap.
     */
    public static void shareWebPage(Context context, ShareInfo shareInfo, int sendTo) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(shareInfo.getDataPath());
            if (bitmap == null) {
                if (shareInfo.getBitmap() == null) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_icon_v2mate);
                } else {
                    bitmap = shareInfo.getBitmap();
                }
            }
            if (bitmap != null) {
                shareWebChatWebPage(context, shareInfo.getTitle(), shareInfo.getDescription(), shareInfo.getUrl(), bitmap, sendTo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 1005 goes out as a web page, 1001 and 1006 as an image from the data path, and any
     * other type as description text, all to the timeline. The click time is stored whenever
     * WeChat is installed, even if the sender failed internally, because the senders swallow their
     * errors.
     */
    public static void shareWXCircle(Context context, ShareInfo shareInfo) {
        if (!PackageUtils.isPackageInstalled(context, "com.tencent.mm")) {
            ToastUtil.show(context, R.string.no_install_weixin);
            return;
        }
        if (shareInfo.getType() == 1005) {
            shareWebPage(context, shareInfo, SEND_TIME_LINE);
        } else if (shareInfo.getType() == 1001
                || shareInfo.getType() == 1006) {
            shareWebChatImg(context, shareInfo.getDescription(), shareInfo.getDataPath(), SEND_TIME_LINE);
        } else {
            shareWebChatText(context, shareInfo.getDescription(), SEND_TIME_LINE);
        }
        MainPreference.INSTANCE.setShareClickTime(System.currentTimeMillis());
    }

    /**
     * Routes like shareWXCircle but to a chat, except that image types whose path ends in .gif in
     * any letter case go to shareMotion.
     */
    public static void shareWXFriend(Context context, ShareInfo shareInfo) {
        if (!PackageUtils.isPackageInstalled(context, "com.tencent.mm")) {
            ToastUtil.show(context, R.string.no_install_weixin);
            return;
        }
        if (shareInfo.getType() == 1005) {
            shareWebPage(context, shareInfo, SEND_WECHAT);
        } else if (shareInfo.getType() == 1001
                || shareInfo.getType() == 1006) {
            // GIF images are sent as emoji so they stay animated
            if (!TextUtils.isEmpty(shareInfo.getDataPath()) && shareInfo.getDataPath().toLowerCase().endsWith(".gif")) {
                shareMotion(context, shareInfo.getDataPath());
            } else {
                shareWebChatImg(context, shareInfo.getDescription(), shareInfo.getDataPath(), SEND_WECHAT);
            }
        } else {
            shareWebChatText(context, shareInfo.getDescription(), SEND_WECHAT);
        }
        MainPreference.INSTANCE.setShareClickTime(System.currentTimeMillis());
    }

    /**
     * Always sends to a chat, with a fixed title and description and a thumbnail made from the
     * decoded file. Any exception, such as a failed decode reaching createScaledBitmap, is dropped
     * without logging, so the share then does nothing.
     */
    public static void shareMotion(Context context, String path) {
        try {
            WXEmojiObject emoji = new WXEmojiObject();
            emoji.setEmojiPath(path);
            WXMediaMessage msg = new WXMediaMessage(emoji);
            msg.title = "v2mate";
            msg.description = "v2mate";
            Bitmap oradBmp = BitmapFactory.decodeFile(path);
            Bitmap bmp = Bitmap.createScaledBitmap(oradBmp, THUMB_SIZE, THUMB_SIZE, true);
            if (getSizeOfBitmap(bmp) > 32 * 1024) {
                msg.thumbData = compressBitmap(bmp, 32 * 1024);
            } else {
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
                    byte[] result = output.toByteArray();
                    msg.thumbData = result;
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("send_motion");
            req.message = msg;
            req.scene = SEND_WECHAT;
            IWXAPI api = initApi(context);
            api.sendReq(req);
            if (!oradBmp.isRecycled()) {
                oradBmp.recycle();
            }
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        } catch (Exception ignored) {
        }
    }
}
