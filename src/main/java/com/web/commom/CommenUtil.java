/*
 * Classifies URL strings with substring searches: media keywords for video and image links, site
 * keywords for each download path, a first-match format guess and a regex that pulls out a
 * name.extension token. Also formats second counts as clock text and guesses a resolution from the
 * URL's parent path segment. Every method is static and stateless. isFormat and isNumeric need a
 * non-null argument, and getResolutionFromUrl needs a '/' in the URL.
 */
package com.web.commom;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommenUtil {

    /**
     * Unanchored, case-sensitive search: the URL counts as video if any listed substring appears
     * anywhere in it, including the host and query; "rm" must stand as a whole word. Null or
     * empty input returns false.
     */
    public static boolean isVideoUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // \brm\b cannot match inside "rmvb" because there is no word boundary between "m" and "v",
        // so "rmvb" is caught by its own alternative; "audio" makes audio links count as video
        // too.
        String regex = "(mp4|flv|avi|\\brm\\b|rmvb|wmv|audio)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url);
        return m.find();
    }

    /**
     * Uses the same unanchored, case-sensitive rule as isVideoUrl; "ai" must stand as a whole
     * word. "WMF" matches only in upper case; every other entry matches only in lower case.
     */
    public static boolean isImageUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String regex = "(bmp|jpg|png|tif|gif|pcx|tga|exif|fpx|svg|psd|cdr|pcd|dxf|ufo|eps|\\bai\\b|raw|WMF|webp)";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url);
        return m.find();
    }


    /**
     * Plain case-sensitive contains check anywhere in the string, so "INSTAGRAM" fails while a
     * query parameter naming the site succeeds; the site checks that follow use the same rule.
     */
    public static boolean isIns(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.contains("instagram");
    }

    public static boolean isYoutube(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.contains("youtube");
    }

    public static boolean isFacebookDown(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.contains("facebook");
    }

    public static boolean isTwitterDown(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.contains("twitter");
    }

    public static boolean isPornHubDown(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Either substring on its own is enough to return true.
        return url.contains("pornhub") || url.contains("phncdn") ;
    }

    /**
     * TODO 判断网页地址是否是成人内容网站
     */
    public static class CommonSniffer{
        /**
         * True when any one of twelve site substrings appears. These are the same twelve
         * substrings tested one each by the nested sniffer classes below, so a site added in one
         * place must also be added in the other to keep them in agreement.
         */
        public static boolean isSqDown(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            return url.contains("xnxx")
                    || url.contains("xvideos")
                    || url.contains("iporntv")
                    || url.contains("softcore69")
                    || url.contains("anybunny")
                    || url.contains("youporn")
                    || url.contains("eporner")
                    || url.contains("pornhd")
                    || url.contains("91porn")
                    || url.contains("porntube")
                    || url.contains("xhamster")
                    || url.contains("redtube");
        }
    }

    public static class TikTokSniffer{
        public static boolean isTikTokNotFoundUrl(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            return url.contains("www.tiktok.com")&&url.contains("notfound");
        }
    }
    /**
     * TODO 嗅探红管视频
     */
    public static class RedTubeSniffer{
        /**
         * Each nested sniffer from here on is a single case-sensitive contains check matching one
         * entry of isSqDown, and returns false for null or empty input.
         */
        public static boolean isRedTubeDown(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            return url.contains("redtube");
        }
    }


    /**
     * TODO 嗅探xhamster视频
     */
    public static class XhamsterSniffer{
        public static boolean isXhamsterDown(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            return url.contains("xhamster");
        }
    }

    /**
     * TODO 嗅探porntube视频
     */
    public static class PornTubeSniffer{
        public static boolean isPornTubeDown(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            return url.contains("porntube");
        }
    }

    /**
     * TODO 嗅探91porn视频
     */
    public static class Porn91Sniffer{
        public static boolean is91PornDown(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            return url.contains("91porn");
        }
    }

    /**
     * TODO 嗅探pornhd视频
     */
    public static class PornHdSniffer{
        public static boolean isPornHdDown(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            return url.contains("pornhd");
        }
    }

    /**
     * TODO 嗅探eporner视频
     */
    public static class EPornerSniffer{
        public static boolean isEPornerDown(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            return url.contains("eporner");
        }
    }


    /**
     * TODO 嗅探youporn视频
     */
    public static class YouPornSniffer{
        public static boolean isYouPornDown(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            return url.contains("youporn");
        }
    }


    /**
     * TODO 嗅探anybunny视频
     */
    public static class AnyBunnySniffer{
        public static boolean isAnyBunnyDown(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            return url.contains("anybunny");
        }
    }

    /**
     * TODO 嗅探softcore69视频
     */
    public static class Softcore69Sniffer{
        public static boolean isSoftcore69Down(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            return url.contains("softcore69");
        }
    }

    /**
     * TODO 嗅探iporntv视频
     */
    public static class IPornTvSniffer{
        public static boolean isIPornTvDown(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            return url.contains("iporntv");
        }
    }

    /**
     * TODO 嗅探XVideos视频
     */
    public static class XVideosSniffer{
        public static boolean isXVideosDown(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            return url.contains("xvideos");
        }
    }

    /**
     * TODO 嗅探XNXX视频
     */
    public static class XnxxSniffer{
        public static boolean isXnxxDown(String url) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            return url.contains("xnxx");
        }
    }

    /**
     * TODO 视频格式
     */
    public static String isFormat(String url) {
        // A null url throws NullPointerException from Pattern.matcher. Each pattern is a literal
        // with no metacharacters, so every step is a case-sensitive substring test. Tests run in
        // fixed order and the first hit wins, so video keywords outrank image keywords:
        // "cover.jpg?src=a.mp4" returns "mp4".
        Pattern p = Pattern.compile("mp4");
        Matcher m = p.matcher(url);
        if (m.find()) {
            return "mp4";
        }

        p = Pattern.compile("flv");
        m = p.matcher(url);
        if (m.find()) {
            return "flv";
        }

        p = Pattern.compile("avi");
        m = p.matcher(url);
        if (m.find()) {
            return "avi";
        }

        p = Pattern.compile("rm");
        m = p.matcher(url);
        if (m.find()) {
            return "rm";
        }

        p = Pattern.compile("rmvb");
        m = p.matcher(url);
        if (m.find()) {
            return "rmvb";
        }

        p = Pattern.compile("wmv");
        m = p.matcher(url);
        if (m.find()) {
            return "wmv";
        }

        p = Pattern.compile("audio");
        m = p.matcher(url);
        if (m.find()) {
            return "audio";
        }

        // Image keywords start here and are reached only when no video keyword was found.
        p = Pattern.compile("bmp");
        m = p.matcher(url);
        if (m.find()) {
            return "bmp";
        }

        p = Pattern.compile("jpg");
        m = p.matcher(url);
        if (m.find()) {
            return "jpg";
        }

        p = Pattern.compile("png");
        m = p.matcher(url);
        if (m.find()) {
            return "png";
        }

        p = Pattern.compile("tif");
        m = p.matcher(url);
        if (m.find()) {
            return "tif";
        }

        p = Pattern.compile("gif");
        m = p.matcher(url);
        if (m.find()) {
            return "gif";
        }

        p = Pattern.compile("tga");
        m = p.matcher(url);
        if (m.find()) {
            return "tga";
        }

        p = Pattern.compile("pcx");
        m = p.matcher(url);
        if (m.find()) {
            return "pcx";
        }

        p = Pattern.compile("exif");
        m = p.matcher(url);
        if (m.find()) {
            return "exif";
        }

        p = Pattern.compile("fpx");
        m = p.matcher(url);
        if (m.find()) {
            return "fpx";
        }

        p = Pattern.compile("cdr");
        m = p.matcher(url);
        if (m.find()) {
            return "cdr";
        }

        p = Pattern.compile("psd");
        m = p.matcher(url);
        if (m.find()) {
            return "psd";
        }

        p = Pattern.compile("svg");
        m = p.matcher(url);
        if (m.find()) {
            return "svg";
        }

        p = Pattern.compile("pcx");
        m = p.matcher(url);
        if (m.find()) {
            return "pcx";
        }

        p = Pattern.compile("cdr");
        m = p.matcher(url);
        if (m.find()) {
            return "cdr";
        }

        p = Pattern.compile("pcd");
        m = p.matcher(url);
        if (m.find()) {
            return "pcd";
        }

        p = Pattern.compile("dxf");
        m = p.matcher(url);
        if (m.find()) {
            return "dxf";
        }

        p = Pattern.compile("ufo");
        m = p.matcher(url);
        if (m.find()) {
            return "ufo";
        }

        p = Pattern.compile("eps");
        m = p.matcher(url);
        if (m.find()) {
            return "eps";
        }

        p = Pattern.compile("raw");
        m = p.matcher(url);
        if (m.find()) {
            return "raw";
        }

        // Only the upper-case form is tested, so a lower-case "wmf" falls through.
        p = Pattern.compile("WMF");
        m = p.matcher(url);
        if (m.find()) {
            return "WMF";
        }

        p = Pattern.compile("webp");
        m = p.matcher(url);
        if (m.find()) {
            return "webp";
        }

        // Returned exactly as spelled when nothing matched, so callers comparing against it must
        // use this spelling.
        return "unkwon";

    }


    /**
     * TODO 通过正则表达式得到url地址的文件名
     */
    public static String getUrlFileName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // "rmvb" comes before "rm" in the alternation, so a ".rmvb" name is kept whole instead of
        // being cut to ".rm"; suffix matching is case-sensitive.
        String suffixes = "jpeg|png|bmp|jpg|png|tif|gif|pcx|tga|exif|fpx|svg|psd|cdr|pcd|dxf|ufo|eps|ai|raw|WMF|webp|" +
                "mp4|flv|avi|rmvb|rm|wmv|audio";
        String regex = "[\\w]+[\\.](" + suffixes + ")";
        Pattern compile = Pattern.compile(regex);
        Matcher matcher = compile.matcher(url);
        if (matcher.find()) {
            String group = matcher.group();
            return group;
        } else {
            return "";
        }
    }

    /**
     * 传入秒数，返回字符串形式的时间
     */
    public static String secToTime(long time) {
        // Input is in seconds; zero or negative returns an empty string.
        if (time <= 0) {
            return "";
        }
        long second = 0;
        String timeStr = null;
        String hourStr = null;
        String secStr = null;
        // second holds whole minutes here, e.g. 125 s gives 2.
        second = time / 60;
        // Under one hour the result is MM:SS, so 125 s gives "02:05".
        if (second < 60) {
            secStr = time % 60 + "";
            timeStr = unitFormat(second) + ":" + unitFormat(Long.valueOf(secStr));
        } else {
            // The output is capped at "99:59:59" once the hour count exceeds 99, that is from
            // 360000 s upward.
            if (second / 60 > 99)
                return "99:59:59";
            hourStr = second / 60 + "";
            second = second % 60;
            // Seconds are what remains after whole hours and minutes are taken away: 3725 s gives
            // 62 minutes, so hour 1, minute 2, second 3725 - 3600 - 120 = 5, giving "01:02:05".
            timeStr = unitFormat(Long.valueOf(hourStr)) + ":" + unitFormat(second) + ":" + unitFormat(time - (Long.valueOf(hourStr)) * 3600 - (second) * 60);
        }
        return timeStr;
    }

    /**
     * Pads only 0 to 9 with a zero; 7 gives "07", while 123 gives "123" and -3 gives "-3".
     */
    public static String unitFormat(long i) {
        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Long.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

    public static boolean isNumeric(String str){
        // matches() needs the whole string to be ASCII digits. Because "*" allows zero digits, an
        // empty string returns true; null throws.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ) {
            return false;
        }
        return true;
    }
    public static String getResolutionFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // With no '/' in the URL, last is -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        int last = url.lastIndexOf("/");
        String tempUrl = url.substring(0, last);

        tempUrl = tempUrl.substring(tempUrl.lastIndexOf("/") + 1);
        // Drops everything up to the last "s", so a segment such as "videos" becomes "" and ends
        // in the "1080p" fallback.
        if (tempUrl.contains("s")) {
            tempUrl = tempUrl.substring(tempUrl.lastIndexOf("s")+1);
        }
        // Keeps what follows the last "p": "p720" becomes "720", which later returns "720p".
        if(tempUrl.contains("p")){
            tempUrl = tempUrl.substring(tempUrl.lastIndexOf("p")+1);
        }
        if (tempUrl.contains("x")) {
            // Keeps what comes before the last "x", so "1280x720" becomes "1280".
            tempUrl = tempUrl.substring(0, tempUrl.lastIndexOf("x"));

        }
        if (tempUrl.contains("p")) {
            tempUrl = tempUrl.replace("p", "");

        }
        if (tempUrl.contains("s")) {
            tempUrl = tempUrl.replace("s", "");

        }
        // Removes any "x" left before the last one: "1x2x3" was cut to "1x2" and now becomes "12".
        if(tempUrl.contains("x")){
            tempUrl = tempUrl.replace("x", "");
        }
        // Only a non-empty, all-digit remainder is accepted; anything else returns "1080p".
        if (!TextUtils.isEmpty(tempUrl) && isNumeric(tempUrl)){
            return tempUrl + "p";
        }
        return "1080p";

    }
}
