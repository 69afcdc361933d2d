package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the outside media hosts: thumbnails and avatars (small PNGs coloured from the id),
 * video and audio streams ("/videoplayback?v=&itag=", shorts "/<id>.mp4"), any file
 * ("/file/<name>[?size=N]"), HLS ("/hls/<id>/master.m3u8" → "/hls/<id>/<h>p.m3u8" → "/hls/<id>/<h>p/<n>.ts")
 * and captions ("/api/timedtext?v=&lang=", WebVTT). File bodies are generated from the name, so
 * every range of one file reads the same bytes; they carry Content-Disposition names and honour
 * Range (206 / 416). Nothing is decodable media: the player stand-in does not decode.
 */
final class Media {

    /** A media playlist has at most this many segments, so a long video keeps a short list. */
    static final int MAX_SEGMENTS = 6;

    static StandInServer.Resp handle(StandInServer.Req req, String base) {
        String p = req.path;
        // Paths ending in ".jpg" get a PNG body with type image/png in this stub, unlike the real
        // thumbnail host, which sends JPEG for names such as "/vi/<id>/hqdefault.jpg".
        if (p.matches("/vi/[^/]+/[^/]+\\.jpg") || p.matches("/thumbs/jpg/[^/]+\\.jpg") || p.matches("/avatar/[^/]+\\.png")) {
            String id = p.replaceAll("^/(vi|thumbs/jpg|avatar)/", "").replaceAll("[/.].*$", "");
            StandInServer.Resp r = new StandInServer.Resp();
            r.type = "image/png";
            r.body = png(id, p.startsWith("/avatar") ? 68 : 160, p.startsWith("/avatar") ? 68 : 90);
            return r;
        }
        if (p.equals("/videoplayback")) {
            String id = String.valueOf(req.query.get("v"));
            Catalogue.Video v = Catalogue.video(id);
            int itag = parse(req.query.get("itag"), 18);
            if (v == null) return notFound(p);
            String ext = itag == 140 ? "m4a" : "mp4";
            String quality = itag == 140 ? "audio" : height(itag) + "p";
            return file(req, safeName(v.title) + " " + quality + "." + ext, id + "/" + itag, size(itag, v.seconds));
        }
        if (p.matches("/\\d+\\.mp4")) {
            String id = p.substring(1, p.length() - 4);
            Catalogue.Short s = Catalogue.shortVideo(id);
            if (s == null) return notFound(p);
            return file(req, id + ".mp4", id, size(18, s.seconds));
        }
        if (p.startsWith("/stream/") && p.length() > 8) {
            String name = p.substring(8);
            return file(req, name, name, parse(req.query.get("size"), 120000));
        }
        if (p.startsWith("/file/") && p.length() > 6) {
            String name = p.substring(6);
            return file(req, name, name, parse(req.query.get("size"), 65536));
        }
        if (p.startsWith("/hls/")) {
            return hls(req, base, p.substring(5).split("/"));
        }
        if (p.equals("/api/timedtext")) {
            Catalogue.Video v = Catalogue.video(String.valueOf(req.query.get("v")));
            if (v == null) return notFound(p);
            StringBuilder sb = new StringBuilder("WEBVTT\n\n");
            String[] words = v.description.split(" ");
            for (int i = 0; i * 5 < v.seconds && i < words.length; i++) {
                sb.append(vttTime(i * 5)).append(" --> ").append(vttTime(i * 5 + 5)).append('\n').append(words[i]).append("\n\n");
            }
            return StandInServer.Resp.text(200, "text/vtt; charset=utf-8", sb.toString());
        }
        return null;
    }

    private static StandInServer.Resp hls(StandInServer.Req req, String base, String[] parts) {
        Catalogue.Video v = parts.length > 0 ? Catalogue.video(parts[0]) : null;
        if (v == null) return notFound(req.path);
        int segments = Math.min(MAX_SEGMENTS, (v.seconds + 9) / 10);
        int segSeconds = (v.seconds + segments - 1) / segments;
        if (parts.length == 2 && parts[1].equals("master.m3u8")) {
            StringBuilder sb = new StringBuilder("#EXTM3U\n");
            for (int h : new int[]{720, 360}) {
                sb.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(h * 2000).append(",RESOLUTION=").append(h * 16 / 9).append('x').append(h)
                        .append('\n').append(base).append("hls/").append(v.id).append('/').append(h).append("p.m3u8\n");
            }
            return StandInServer.Resp.text(200, "application/vnd.apple.mpegurl", sb.toString());
        }
        if (parts.length == 2 && parts[1].matches("\\d+p\\.m3u8")) {
            String variant = parts[1].substring(0, parts[1].length() - 5);
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + segSeconds
                    + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < segments; i++) {
                int d = Math.min(segSeconds, v.seconds - i * segSeconds);
                sb.append("#EXTINF:").append(d).append(".0,\n").append(base).append("hls/").append(v.id).append('/')
                        .append(variant).append('/').append(i).append(".ts\n");
            }
            sb.append("#EXT-X-ENDLIST\n");
            return StandInServer.Resp.text(200, "application/vnd.apple.mpegurl", sb.toString());
        }
        if (parts.length == 3 && parts[1].matches("\\d+p") && parts[2].matches("\\d+\\.ts")) {
            int n = parse(parts[2].substring(0, parts[2].length() - 3), -1);
            if (n < 0 || n >= segments) return notFound(req.path);
            int h = parse(parts[1].substring(0, parts[1].length() - 1), 360);
            return file(req, n + ".ts", v.id + "/" + parts[1] + "/" + n, 188L * h / 9);
        }
        return notFound(req.path);
    }

    static int height(int itag) {
        switch (itag) {
            case 137: return 1080;
            case 136: return 720;
            case 135: return 480;
            default: return 360;
        }
    }

    /** Small stand-in rates, so files stay small: 500 bytes a second per 360 lines, 300 for audio. */
    static long bytesPerSecond(int itag) {
        return itag == 140 ? 300 : 500L * height(itag) / 360;
    }

    static long size(int itag, int seconds) {
        return bytesPerSecond(itag) * seconds;
    }

    /** A whole file or the asked range of it, with its name in Content-Disposition. */
    static StandInServer.Resp file(StandInServer.Req req, String name, String seed, long length) {
        long from = 0, to = length - 1;
        StandInServer.Resp r = new StandInServer.Resp();
        if (req.range != null && req.range.startsWith("bytes=")) {
            String spec = req.range.substring(6).split(",")[0].trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    from = Math.max(0, length - Long.parseLong(spec.substring(1)));
                } else {
                    from = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) to = Math.min(to, Long.parseLong(spec.substring(dash + 1)));
                }
            } catch (NumberFormatException e) {
                from = 0;
            }
            if (from >= length || from > to) {
                r.status = 416;
                r.headers.put("Content-Range", "bytes */" + length);
                return r;
            }
            r.status = 206;
            r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        r.type = contentType(name);
        r.headers.put("Accept-Ranges", "bytes");
        r.headers.put("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"; filename*=UTF-8''"
                + Pages.urlEncode(name).replace("+", "%20"));
        r.headers.put("ETag", "\"" + Integer.toHexString((seed + length).hashCode()) + "\"");
        r.body = bytes(name, seed, length, from, (int) (to - from + 1));
        return r;
    }

    /** The bytes [from, from+n) of a generated file: a container header, then a pattern from the seed. */
    static byte[] bytes(String name, String seed, long length, long from, int n) {
        byte[] head = header(name, length);
        byte[] out = new byte[n];
        int h = seed.hashCode();
        for (int i = 0; i < n; i++) {
            long pos = from + i;
            if (pos < head.length) {
                out[i] = head[(int) pos];
            } else if (name.endsWith(".ts")) {
                out[i] = pos % 188 == 0 ? 0x47 : (byte) (h + pos * 31);
            } else {
                out[i] = (byte) ((h >>> (pos % 4 * 8)) + pos * 131 + (pos >>> 9));
            }
        }
        return out;
    }

    private static byte[] header(String name, long length) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp4") || lower.endsWith(".m4a")) {
            byte[] b = new byte[32];
            int[] ftyp = {0, 0, 0, 24};
            for (int i = 0; i < 4; i++) b[i] = (byte) ftyp[i];
            System.arraycopy(("ftyp" + (lower.endsWith(".m4a") ? "M4A " : "mp42") + "\0\0\0\0isom").getBytes(StandardCharsets.ISO_8859_1), 0, b, 4, 16);
            long mdat = Math.max(8, length - 24);
            b[24] = (byte) (mdat >>> 24);
            b[25] = (byte) (mdat >>> 16);
            b[26] = (byte) (mdat >>> 8);
            b[27] = (byte) mdat;
            System.arraycopy("mdat".getBytes(StandardCharsets.ISO_8859_1), 0, b, 28, 4);
            return b;
        }
        if (lower.endsWith(".pdf")) return "%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1);
        if (lower.endsWith(".apk") || lower.endsWith(".zip")) return new byte[]{'P', 'K', 3, 4};
        return new byte[0];
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".ts")) return "video/mp2t";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /** A w×h PNG: the upper part in a colour taken from the id, a darker band below. */
    static byte[] png(String id, int w, int h) {
        int c = id.hashCode() | 0x404040;
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            boolean band = y > h * 3 / 4;
            for (int x = 0; x < w; x++) {
                raw.write(band ? r / 3 : r);
                raw.write(band ? g / 3 : g);
                raw.write(band ? b / 3 : b);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x89);
        out.write('P');
        out.write('N');
        out.write('G');
        out.write(new byte[]{13, 10, 26, 10}, 0, 4);
        chunk(out, "IHDR", new byte[]{(byte) (w >>> 24), (byte) (w >>> 16), (byte) (w >>> 8), (byte) w,
                (byte) (h >>> 24), (byte) (h >>> 16), (byte) (h >>> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int n = data.length;
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long v = crc.getValue();
        out.write(new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v}, 0, 4);
    }

    private static String vttTime(int s) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d.000", s / 3600, s / 60 % 60, s % 60);
    }

    static String safeName(String s) {
        return s.replaceAll("[\\\\/:*?\"<>|]", "").trim();
    }

    private static int parse(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    private static StandInServer.Resp notFound(String p) {
        return StandInServer.Resp.text(404, "text/plain; charset=utf-8", "not found: " + p);
    }

    private Media() {
    }
}
