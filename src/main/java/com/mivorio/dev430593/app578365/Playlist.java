package com.mivorio.dev430593.app578365;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

/**
 * A podcast's list of episodes with the one now selected. Built by PlaylistBuilder from the
 * podcast's track arrays (a feed entry is expanded into the feed's episodes), kept in a file by
 * PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { MANUAL }

    /**
     * Why the playlist moves on: the listener asked for it, or the track came to its end.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Same for every build of one podcast's playlist: the asset folder, "PodcastN/podcast_playlist_K". */
    public String id;
    public String name;
    /** The asset folder of the playlist's bundled episodes. */
    public String folder;
    /** The episode screen's class, when the playlist was built by a screen. */
    public String className;
    /** The podcast's name, "PodcastN": its screens' class names contain it. */
    public String classNameFragment;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String category;
    /**
     * Volatile, so a mode set on one thread is seen by the thread that next calls next() or
     * previous().
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no track is selected.
     */
    private volatile int currentIndex = -1;
    private final Random random = new Random();

    private Playlist(List<AudioItem> items) {
        // The builder's list is copied and wrapped, so the track list is fixed for the playlist's
        // life. The AudioItem objects themselves are shared with the builder.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * Called before a screen syncs its playlist with the service's; nothing needs setting up.
     */
    public static void ensureInitialized() {
    }

    /**
     * True when the podcast's track types hold a feed, so the playlist must be expanded (by the
     * playlist manager, off the main thread) rather than built at once.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter array. A FEED entry with an empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.FEED.name().equals(types[i]) && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * The selected index, or -1 when none is.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Selects the index; an index out of range selects none.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The index must be at least 0, so -1 never matches when nothing is selected.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return item == null ? -1 : indexOfUri(item.uri);
    }

    public int indexOfUri(String uri) {
        // A null uri gives -1. With duplicate uris, the first match wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the selected one; from the first track it goes to the last when
     * repeating all tracks, else stays on the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            // With nothing selected (-1), this branch also runs and picks the last or the first
            // track.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves to the next track: a track that ended is played again when repeating one track; when
     * shuffling, another track is picked at random; after the last track the playlist goes back to
     * the first when repeating all tracks, else selects none.
     */
    public void next(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
        } else if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED
                && isValidIndex(currentIndex)) {
            // stays on the same track
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // Picks among the other size - 1 tracks, then shifts picks at or above the current
            // index up by one, so the current track is never picked. With size 4 and current 1,
            // picks 0, 1 and 2 become 0, 2 and 3. With nothing selected, any of the size tracks
            // can be picked.
            int pick = random.nextInt(currentIndex >= 0 ? size - 1 : size);
            currentIndex = pick >= currentIndex && currentIndex >= 0 ? pick + 1 : pick;
        } else if (currentIndex + 1 < size) {
            currentIndex++;
        } else {
            // Without repeat, moving past the last track selects none (-1).
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
    }

    /**
     * Same playlist: both builds of one podcast's playlist have the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even against itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same object: the service already holds this very playlist.
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist. A screen sets the folder (name), the episode screen's class and the modes;
     * the playlist manager's expansion copies the id, name and metadata of the playlist it expands.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING moves to RUNNING, then to FINISHED, CANCELLED or FAILED. From FINISHED, another
         * addTracks may run and add more tracks.
         */
        private static final int PENDING = 0, RUNNING = 1, FINISHED = 2, CANCELLED = 3, FAILED = 4;
        private static final int TIMEOUT_MILLIS = 30000;
        /** The feed elements whose text is read; others are passed through. */
        private static final List<String> TEXT_TAGS = Arrays.asList("title", "description", "link",
                "url", "category", "pubDate", "itunes:duration", "itunes:author");

        public String id;
        public String name;
        public String detailActivityClassName;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String category;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile int state = PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the podcast's four parallel arrays.
         */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry; a FEED entry is fetched and adds the feed's episodes, so this
         * must run off the main thread when there is one. A fetch that fails makes build() give
         * null; a cancel stops between entries and episodes.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // After a cancel or failure, further calls add nothing.
            if (state != PENDING && state != FINISHED) {
                return this;
            }
            state = RUNNING;
            // The state is checked on each entry, so cancel() from another thread stops the loop
            // between entries.
            for (int i = 0; i < files.length && state == RUNNING; i++) {
                // titles, descriptions and types must be at least as long as files. A type that
                // names no TrackType throws IllegalArgumentException.
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type == AudioItem.TrackType.FEED) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // A cancel that came first stays CANCELLED. Either way the loop stops, and
                        // build() drops any tracks already added.
                        if (state == RUNNING) {
                            state = FAILED;
                        }
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            if (state == RUNNING) {
                state = FINISHED;
            }
            return this;
        }

        public void cancel() {
            if (state == PENDING || state == RUNNING) {
                state = CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        /**
         * The playlist, or null when a feed could not be read or the build was cancelled.
         */
        public Playlist build() {
            if (state == FAILED || state == CANCELLED) {
                return null;
            }
            Playlist p = new Playlist(items);
            // The id falls back to the name.
            p.id = id != null ? id : name;
            p.name = name;
            // folder is never null, so podcastName and the saved file always get a string.
            p.folder = name != null ? name : "";
            p.className = detailActivityClassName;
            p.classNameFragment = podcastName(p.folder, detailActivityClassName);
            p.title = title;
            p.author = author;
            p.description = description;
            p.imageUrl = imageUrl;
            p.link = link;
            p.category = category;
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            return p;
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // Without namespaces, tag names keep their prefix and match TEXT_TAGS as written.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                String channelTitle = null;
                String channelAuthor = null;
                AudioItem episode = null;
                String episodeAuthor = null;
                // The state is checked on each event, so a cancel stops the build partway through
                // a feed.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && state == RUNNING;
                     event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            // Each item starts as a REMOTE track with an empty title and
                            // description and no uri until its enclosure is read.
                            episode = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE);
                            episodeAuthor = null;
                        } else if ("enclosure".equals(tag) && episode != null) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag) && imageUrl == null) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        } else if (TEXT_TAGS.contains(tag)) {
                            // readText consumes through the end tag, so the loop's next event
                            // comes after this element.
                            String value = readText(parser, tag);
                            // Outside any item, values describe the channel. The first of each is
                            // kept and values already on the builder are not replaced, except the
                            // author, where the last one wins.
                            if (episode == null) {
                                if ("title".equals(tag) && channelTitle == null) {
                                    channelTitle = value;
                                } else if ("itunes:author".equals(tag)) {
                                    channelAuthor = value;
                                } else if ("description".equals(tag) && description == null) {
                                    description = value;
                                } else if ("link".equals(tag) && link == null) {
                                    link = value;
                                } else if ("url".equals(tag) && imageUrl == null) {
                                    imageUrl = value;
                                } else if ("category".equals(tag) && category == null) {
                                    category = value;
                                }
                            } else if ("title".equals(tag)) {
                                episode.title = value;
                            } else if ("description".equals(tag)) {
                                episode.description = value;
                            } else if ("pubDate".equals(tag)) {
                                episode.date = value;
                                episode.year = yearOf(value);
                            } else if ("itunes:duration".equals(tag)) {
                                episode.duration = seconds(value);
                            } else if ("itunes:author".equals(tag)) {
                                episodeAuthor = value;
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
                        // An item with no enclosure url is dropped.
                        if (episode.uri != null) {
                            // Artist is the item's author, else the channel's, else empty. Channel
                            // values that appear after this item in the feed are not used for it.
                            episode.artist = episodeAuthor != null ? episodeAuthor
                                    : channelAuthor != null ? channelAuthor : "";
                            episode.album = channelTitle != null ? channelTitle : "";
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
                // A title or author already set on the builder is kept.
                if (title == null) {
                    title = channelTitle;
                }
                if (author == null) {
                    author = channelAuthor;
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The text of an element without children; leaves the parser on its end tag.
         */
        private static String readText(XmlPullParser parser, String tag)
                throws IOException, XmlPullParserException {
            StringBuilder text = new StringBuilder();
            // Depth starts at 1 for the element already opened. Text inside nested elements is
            // appended too, so "<a>x<b>y</b></a>" gives "xy".
            int depth = 1;
            while (depth > 0) {
                int event = parser.next();
                if (event == XmlPullParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlPullParser.START_TAG) {
                    depth++;
                } else if (event == XmlPullParser.END_TAG) {
                    depth--;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    // A document that ends inside the element throws instead of looping forever.
                    throw new XmlPullParserException("unclosed " + tag);
                }
            }
            return text.toString().trim();
        }

        private static String yearOf(String date) {
            Date d = DateParser.parse(date);
            // DateParser returns the epoch start for text it cannot read, so an unreadable date
            // gives an empty year.
            if (d == null || d.getTime() == 0) {
                return "";
            }
            // UTC matches DateParser. For example, "Wed, 31 Dec 2014 23:30:00 -0100" is 00:30 UTC
            // on 1 January and gives "2015".
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTime(d);
            return Integer.toString(c.get(Calendar.YEAR));
        }

        /**
         * An itunes:duration, "[[H:]M:]S", in seconds; 0 when it can't be read.
         */
        private static int seconds(String duration) {
            int total = 0;
            try {
                // Each part multiplies the total so far by 60: "1:02:03" gives (1 * 60 + 2) * 60 +
                // 3 = 3723, and "90" gives 90. An empty string or any non-numeric part gives 0.
                for (String part : duration.split(":")) {
                    total = total * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return total;
        }
    }

    /**
     * "PodcastN" from the folder "PodcastN/podcast_playlist_K", or else from the episode class.
     */
    private static String podcastName(String folder, String className) {
        // The slash must come after at least one character, so a leading slash never yields an
        // empty name.
        if (folder != null && folder.indexOf('/') > 0) {
            return folder.substring(0, folder.indexOf('/'));
        }
        if (className != null) {
            String simple = className.substring(className.lastIndexOf('.') + 1);
            // 8 is the length of "_Episode": "a.b.Podcast3_Episode" gives "Podcast3".
            return simple.endsWith("_Episode") ? simple.substring(0, simple.length() - 8) : simple;
        }
        return folder != null ? folder : "";
    }

    /**
     * Reads and writes a playlist file, "PodcastN_playlist.json" in the app's files folder. The
     * file keeps the time it was written, so that a loaded playlist can be judged fresh or stale.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was written, in milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; throws FileNotFoundException when there is none and IOException when it
         * can't be read.
         */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts reads nothing and stays CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop ends at -1 or on a cancel; the state is checked after each chunk.
                for (int n; (n = in.read(buffer)) > 0 && state == LoaderState.RUNNING; ) {
                    bytes.write(buffer, 0, n);
                }
                // After a cancel midway, no json is kept, the state stays CANCELLED and nothing is
                // thrown.
                if (state != LoaderState.RUNNING) {
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp fails as a JSONException, and the caller receives it
                // as an IOException.
                timestamp = json.getLong("timestamp");
                state = LoaderState.FINISHED;
            } catch (FileNotFoundException e) {
                state = LoaderState.FAILED;
                // Rethrown as is, so callers can tell a missing file from an unreadable one.
                throw e;
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * The playlist of the loaded file, or null when none was loaded.
         */
        public Playlist readPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                // Shuffle mode, repeat mode and the current index are not in the file, so a loaded
                // playlist starts with their defaults and nothing selected.
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> list = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    // uri and type are required; a track missing either fails the whole read.
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
                            t.optString("description"), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist");
                    item.album = t.optString("album");
                    item.date = t.optString("date");
                    item.year = t.optString("year");
                    item.duration = t.optInt("duration");
                    list.add(item);
                }
                Playlist p = new Playlist(list);
                // opt gives null for a missing or null value. folder and classNameFragment use
                // optString instead and get "" when missing.
                p.id = opt(json, "id");
                p.name = opt(json, "name");
                p.folder = json.optString("folder");
                p.className = opt(json, "className");
                p.classNameFragment = json.optString("classNameFragment");
                p.title = opt(json, "title");
                p.author = opt(json, "author");
                p.description = opt(json, "description");
                p.imageUrl = opt(json, "imageUrl");
                p.link = opt(json, "link");
                p.category = opt(json, "category");
                playlist = p;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                // The failure is recorded in the state; the caller only sees null.
                state = LoaderState.FAILED;
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the time now.
         */
        public void save(Context context, String filename) throws IOException {
            // The playlist comes from the constructor or from an earlier readPlaylist.
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                // org.json drops a key put with a null value, so null fields are left out and read
                // back as null through opt.
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("className", playlist.className);
                out.put("classNameFragment", playlist.classNameFragment);
                out.put("title", playlist.title);
                out.put("author", playlist.author);
                out.put("description", playlist.description);
                out.put("imageUrl", playlist.imageUrl);
                out.put("link", playlist.link);
                out.put("category", playlist.category);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("date", item.date);
                    t.put("year", item.year);
                    t.put("duration", item.duration);
                    t.put("type", item.type.name());
                    tracks.put(t);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    file.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private static String opt(JSONObject json, String key) {
            // isNull is true both for a missing key and for a JSON null.
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
