package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the outside video sites' content: the small catalogue the stand-in server ships.
 * Videos have an 11-character id, a title, a channel, a duration, a view count and an age; shorts
 * have an id, a duration and an age (newest first is the "recent" order).
 */
final class Catalogue {

    static final class Video {
        final String id, title, channel, description;
        final int seconds, daysAgo;
        final long views;

        Video(String id, String title, String channel, int seconds, long views, int daysAgo, String description) {
            this.id = id;
            this.title = title;
            this.channel = channel;
            this.seconds = seconds;
            this.views = views;
            this.daysAgo = daysAgo;
            this.description = description;
        }

        String channelId() {
            // Channel ids here are "UC", the hex of the channel name's hash and a fixed
            // 7-character suffix, so they run from 10 to 17 characters, unlike real channel ids,
            // which are always 24 characters.
            return "UC" + Integer.toHexString(channel.hashCode() & 0x7fffffff) + "stand1n";
        }
    }

    static final class Short {
        final String id;
        final int seconds, hoursAgo;

        Short(String id, int seconds, int hoursAgo) {
            this.id = id;
            this.seconds = seconds;
            this.hoursAgo = hoursAgo;
        }
    }

    static final List<Video> VIDEOS = Arrays.asList(
            new Video("aQk3Tz9LmP0", "Morning Run Through the Old Town", "City Walks", 612, 184233, 2, "A calm run at sunrise with street sounds."),
            new Video("bW7xRe2NcY1", "How to Bake Sourdough Bread at Home", "Kitchen Basics", 905, 1245001, 6, "Starter, dough, proof and bake, step by step."),
            new Video("cP4vHu8JkL2", "Guitar Lesson for Beginners: First Chords", "Strings Studio", 734, 532110, 11, "G, C, D and E minor with easy strumming."),
            new Video("dM2sQa6WxZ3", "Ten Minute Stretching Routine", "Daily Move", 601, 88760, 1, "Gentle stretches for the whole body."),
            new Video("eT9kBn3FgH4", "Exploring a Mountain Lake by Kayak", "Outdoor Notes", 1123, 402987, 19, "Paddling across a quiet lake in the mountains."),
            new Video("fR1dYc5VbN5", "Street Food Tour: Night Market", "Food Roads", 1337, 2310456, 27, "Twelve stalls, one evening."),
            new Video("gK6wLp0ZsX6", "Learn Python in One Hour", "Code Corner", 3604, 987321, 45, "Variables, loops, functions and files."),
            new Video("hJ8nUe4TqA7", "Rain Sounds for Sleep", "Calm Tracks", 2700, 5600321, 90, "Soft rain on a window."),
            new Video("iD3mOr7PwS8", "Building a Small Wooden Shelf", "Workshop Hours", 845, 143002, 8, "Cut, sand, join and oil."),
            new Video("jF5cXt1KuD9", "Top Five Board Games for Families", "Game Table", 698, 76543, 3, "Short rules and why they work."),
            new Video("kL0bGy8HiF1", "Watercolor Landscape Tutorial", "Paint Along", 1022, 265874, 14, "Sky, hills and a river in watercolor."),
            new Video("lZ7vNq2JoG2", "Piano Relaxing Music Mix", "Calm Tracks", 1860, 3120554, 60, "Quiet piano pieces."),
            new Video("mX4aSw9EpH3", "Fixing a Flat Bicycle Tire", "Bike Bench", 402, 334120, 5, "Tools, patch and pump."),
            new Video("nC1qDf6RaJ4", "A Day at the Aquarium", "City Walks", 955, 54321, 4, "Jellyfish, rays and a big tank."),
            new Video("oV8eGh3TsK5", "Easy Vegetable Curry Recipe", "Kitchen Basics", 521, 812045, 21, "One pot, thirty minutes."),
            new Video("pB5rJk0YdL6", "Stars Time Lapse Over the Desert", "Outdoor Notes", 300, 1500123, 33, "A night of stars in four minutes."),
            new Video("qN2tLm7UfZ7", "Learn Spanish: Everyday Phrases", "Language Hub", 1205, 456789, 12, "Greetings, shopping and directions."),
            new Video("rM9yZx4IgX8", "Drawing Cartoon Animals", "Paint Along", 689, 98765, 7, "Cats, dogs and owls with simple shapes."),
            new Video("sQ6uXc1OhC9", "Home Workout Without Equipment", "Daily Move", 1500, 2045987, 16, "Twenty minutes, full body."),
            new Video("tW3iCv8PjV0", "Train Journey Along the Coast", "City Walks", 2410, 176543, 40, "Window seat, sea views.")
    );

    static final List<Short> SHORTS = Arrays.asList(
            new Short("7301000000000000001", 15, 1), new Short("7301000000000000002", 22, 2),
            new Short("7301000000000000003", 18, 3), new Short("7301000000000000004", 30, 5),
            new Short("7301000000000000005", 12, 6), new Short("7301000000000000006", 25, 8),
            new Short("7301000000000000007", 19, 9), new Short("7301000000000000008", 28, 12),
            new Short("7301000000000000009", 16, 14), new Short("7301000000000000010", 21, 20),
            new Short("7301000000000000011", 24, 26), new Short("7301000000000000012", 14, 30),
            new Short("7301000000000000013", 27, 36), new Short("7301000000000000014", 17, 40),
            new Short("7301000000000000015", 20, 48)
    );

    static Video video(String id) {
        for (Video v : VIDEOS) {
            if (v.id.equals(id)) return v;
        }
        return null;
    }

    static Short shortVideo(String id) {
        for (Short s : SHORTS) {
            if (s.id.equals(id)) return s;
        }
        return null;
    }

    /** Videos whose title, channel or description hold every word of the query (case ignored). */
    static List<Video> search(String query) {
        List<Video> out = new ArrayList<>();
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (Video v : VIDEOS) {
            String text = (v.title + " " + v.channel + " " + v.description).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) {
                if (!w.isEmpty() && !text.contains(w)) {
                    all = false;
                    break;
                }
            }
            if (all) out.add(v);
        }
        return out;
    }

    static String length(int seconds) {
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    static String age(int daysAgo) {
        if (daysAgo < 1) return "today";
        if (daysAgo < 7) return daysAgo + (daysAgo == 1 ? " day ago" : " days ago");
        if (daysAgo < 30) return daysAgo / 7 + (daysAgo / 7 == 1 ? " week ago" : " weeks ago");
        return daysAgo / 30 + (daysAgo / 30 == 1 ? " month ago" : " months ago");
    }

    static String shortCount(long views) {
        if (views >= 1000000) return String.format(Locale.ROOT, "%.1fM views", views / 1e6).replace(".0M", "M");
        if (views >= 1000) return views / 1000 + "K views";
        return views + " views";
    }

    static String fullCount(long views) {
        return String.format(Locale.ROOT, "%,d views", views);
    }

    private Catalogue() {
    }
}
