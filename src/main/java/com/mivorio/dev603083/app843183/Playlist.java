/*
 * Holds a playlist's items and the index of the current one, and moves that index with previous
 * and next under the repeat mode. PlaylistExpander collects AudioItems from resource arrays and,
 * for feed entries, from RSS fetched over HTTP. Its build() then copies its settings and items
 * into a new Playlist. PlaylistLoader turns a Playlist into a JSON object in a private file and
 * back, restoring the items before the current index so the index still validates. Both helpers
 * use a small state machine in which CANCELLED, once set from any thread, is never replaced by a
 * later DONE or ERROR.
 */
package com.mivorio.dev603083.app843183;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index. Lists are built from a podcast's four
 * resource arrays by PlaylistExpander and kept in a JSON file by PlaylistLoader.
 */
public class Playlist {

    /**
     * Only ALL_TRACKS changes navigation here: previous and next wrap with it, while OFF and
     * ONE_TRACK both stop at the ends.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Stored and copied, but not read by previous or next, which always step in list order.
     */
    public enum PlayOrder {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode {
        MANUAL
    }

    /** Why the list moves on in next(). */
    public enum AdvanceMode {
        MANUAL
    }

    /** Stable through expand and save/load; the same-list test compares it. */
    public String id;
    public String name;
    /** Asset subfolder of the list's bundled items; null or "" for none. */
    public String folder;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Saved and restored by name; toPlaylist falls back to Stopped when the key is absent.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Full class name of the episode screen that owns the list. */
    public String ownerClassName;
    /** Part of the owner's class name, matched when the full name differs. Never null or "". */
    public String ownerClassHint;
    /** Carried from a list to the list expanded from it. */
    public String filesPrefix;
    public String descriptionsPrefix;
    public String titlesPrefix;
    public String trackTypesPrefix;
    /** When the list was expanded (ms); kept across saves so a saved list can grow stale. */
    long timestamp;

    /**
     * Private and filled only through addItem; getItem hands out these same objects.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no item is current. setCurrentIndex maps any out-of-range index to -1, and
     * previous/next only ever set an index inside 0..size-1.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so lists come from PlaylistExpander.build or PlaylistLoader.toPlaylist; a
     * new list starts empty with no current item.
     */
    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** True on the main thread. */
    public static boolean checkThread() {
        // A thread with no Looper gets null from myLooper, so it also counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** True if an entry of the arrays is a feed, which only the manager's EXPAND can fetch. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Stops at the shorter of the two arrays, so a type past the last file is never checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED)
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no item is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index outside 0..size-1, e.g. 5 on a 3-item list, clears the current item instead of
        // throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps "no current item" from matching an index of -1.
        return index != -1 && index == currentIndex;
    }

    public int indexOfItem(AudioItem item) {
        // Uses AudioItem's equals, so the match follows however AudioItem defines equality.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose uri is null, so the result is -1.
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** The same list, by id, also after an expand or a save and load. */
    public boolean isSamePlaylist(Playlist other) {
        // A list with a null id is never the same as any list, itself included.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** Moves to the previous item; at the first one only ALL_TRACKS wraps. False if not moved. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        // From index 2 this gives 1; from 0 or from -1 control falls through to the wrap test.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // With 3 items and ALL_TRACKS, 0 wraps to 2 and -1 jumps to 2. A one-item list at 0 is
        // already at its last index, so it stays put and false is returned.
        if (repeatMode == RepeatMode.ALL_TRACKS && currentIndex != items.size() - 1) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** Moves to the next item; at the last one only ALL_TRACKS wraps. False if not moved. */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty())
            return false;
        // From -1 this gives 0, so next() starts an untouched list at its first item.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
            return true;
        }
        // With 3 items and ALL_TRACKS, 2 wraps to 0; a one-item list at 0 stays put and returns
        // false.
        if (repeatMode == RepeatMode.ALL_TRACKS && currentIndex != 0) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Appends only; currentIndex is left as it is.
     */
    void addItem(AudioItem item) {
        items.add(item);
    }

    /**
     * Reads and writes a Playlist as a JSON file in the app's private files. The loader ends in
     * DONE, ERROR or CANCELLED; CANCELLED may be set from another thread at any time.
     */
    public static class PlaylistLoader {

        /**
         * CANCELLED is terminal here: begin, finish and fail all leave it in place.
         */
        public enum LoaderState {
            PENDING, RUNNING, DONE, ERROR, CANCELLED
        }

        /**
         * Volatile so that a cancel written on another thread is seen by the thread running load
         * or save.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The saved list's expansion time (ms), read by load. */
        public long timestamp;

        /**
         * Set only by the one-argument constructor; save needs it, load does not.
         */
        private Playlist playlist;
        /**
         * The parsed file, kept from load until toPlaylist reads it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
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

        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        /** Reads the file; FileNotFoundException if there is none. */
        public void load(Context context, String filename) throws IOException {
            // A loader that is already cancelled returns quietly, with no exception.
            if (!begin())
                return;
            try {
                // A missing file throws FileNotFoundException, which the IOException handler below
                // also catches.
                InputStream in = context.openFileInput(filename);
                String text;
                try {
                    // The finally closes the stream even when reading fails.
                    text = readAll(in);
                } finally {
                    in.close();
                }
                // A cancel during the read skips parsing and leaves state CANCELLED, so toPlaylist
                // then returns null.
                if (isCancelled())
                    return;
                json = new JSONObject(text);
                // optLong gives 0 when the key is missing.
                timestamp = json.optLong("timestamp");
                finish();
            } catch (JSONException e) {
                // Bad JSON is turned into an IOException, so callers handle one failure type; the
                // state becomes ERROR first unless it is cancelled.
                fail();
                throw new IOException("bad playlist file " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /** The list read by load, or null if load did not finish. */
        public Playlist toPlaylist(Context context) {
            // Needs a load that reached DONE; a fresh, failed or cancelled loader gives null.
            if (json == null || state != LoaderState.DONE)
                return null;
            // A null field is absent from the file, because put with a null value removes the key,
            // so the null fallback brings it back as null.
            Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
            result.folder = json.optString("folder", null);
            result.ownerClassName = json.optString("ownerClassName", null);
            result.ownerClassHint = json.optString("ownerClassHint", null);
            // Reads back the names that save wrote with name().
            result.expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.MANUAL.name()));
            result.playOrder = PlayOrder.valueOf(json.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            result.playbackState = AudioService.PlaybackState.valueOf(
                    json.optString("playbackState", AudioService.PlaybackState.Stopped.name()));
            // Copied from the file, so a reloaded list keeps its first expansion time, not the
            // load time.
            result.timestamp = timestamp;
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                // Each item is rebuilt from the same keys save writes; the type name goes back
                // through TrackType.fromName.
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.TrackType.fromName(entry.optString("type", null)));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.author = entry.optString("author", null);
                item.date = entry.optString("date", null);
                // optInt gives 0 when the key is absent.
                item.durationSeconds = entry.optInt("durationSeconds");
                result.addItem(item);
            }
            // Set after all items are added: setCurrentIndex maps an index outside the items
            // present to -1, so setting it earlier would always clear it.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        /** Writes the list given to the constructor, keeping its expansion time. */
        public void save(Context context, String filename) throws IOException {
            if (!begin())
                return;
            try {
                JSONObject root = new JSONObject();
                // A list with no expansion time (0) is stamped now; otherwise its stored time is
                // kept, so repeated saves never make a list look freshly expanded.
                long time = playlist.timestamp > 0 ? playlist.timestamp : System.currentTimeMillis();
                root.put("timestamp", time);
                root.put("id", playlist.id);
                root.put("name", playlist.name);
                // Null values such as a missing folder are left out of the file, as described at
                // the toPlaylist read.
                root.put("folder", playlist.folder);
                root.put("ownerClassName", playlist.ownerClassName);
                root.put("ownerClassHint", playlist.ownerClassHint);
                root.put("expandMode", playlist.expandMode.name());
                root.put("playOrder", playlist.playOrder.name());
                root.put("repeatMode", playlist.repeatMode.name());
                root.put("playbackState", playlist.playbackState.name());
                // -1 is written when no item is current and read back as -1.
                root.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    // name() is called on the type, so every item needs a non-null type here.
                    entry.put("type", item.type.name());
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("author", item.author);
                    entry.put("date", item.date);
                    entry.put("durationSeconds", item.durationSeconds);
                    array.put(entry);
                }
                root.put("items", array);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // The whole document is written as UTF-8, which readAll decodes on load.
                    out.write(root.toString().getBytes(Charset.forName("UTF-8")));
                } finally {
                    out.close();
                }
                // Recorded only once the write has finished.
                timestamp = time;
                finish();
            } catch (JSONException e) {
                fail();
                throw new IOException("cannot write playlist " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * Refuses to start a cancelled loader. Any other state, DONE and ERROR included, goes back
         * to RUNNING, so one loader can run more than once.
         */
        private synchronized boolean begin() {
            if (isCancelled())
                return false;
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Leaves CANCELLED in place, so a cancel during the work wins over success.
         */
        private synchronized void finish() {
            if (!isCancelled())
                state = LoaderState.DONE;
        }

        private synchronized void fail() {
            if (!isCancelled())
                state = LoaderState.ERROR;
        }
    }

    /**
     * Builds a Playlist from a podcast's four parallel resource arrays (files, titles,
     * descriptions, track types). Screens build at once from resources (addTracks, no network);
     * the managers expand on their worker thread, where a FEED entry is fetched over HTTP and its
     * RSS 2.0 items become REMOTE episodes. cancel() may be called from another thread.
     */
    public static class PlaylistExpander {

        private enum ExpanderState {
            PENDING, RUNNING, DONE, ERROR, CANCELLED
        }

        /** Folder of the list, e.g. "PodcastNNNNN/podcast_playlist_...": also its id. */
        public String path;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Full class name of the episode screen that will own the list. */
        public String detailClassName;
        public String filesPrefix;
        public String descriptionsPrefix;
        public String titlesPrefix;
        public String trackTypesPrefix;

        private final String id;
        private final String name;
        /**
         * Filled by addTracks and expand in array order; build adds these same objects to the new
         * list.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel runs on a different thread from expand.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * The feed request in progress, published so that cancel can disconnect it and end a
         * blocked read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            // The context is not used. With id and name null, build takes the id from path and the
            // name from its first segment.
            this(null, null);
        }

        /** For the managers: the new list keeps the given id and name. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public void cancel() {
            // Set first, so readFeed and the loops see it even if the disconnect below comes too
            // late.
            state = ExpanderState.CANCELLED;
            // Read once into a local, because readFeed may clear the field at any moment.
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        /** Adds the arrays' non-feed entries at once, without network. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // Bounded by files; a shorter titles, descriptions or types array gives null entries
            // through entry().
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(types, i));
                // Feed entries are skipped here, because fetching them needs expand on a worker
                // thread.
                if (type != AudioItem.TrackType.FEED)
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
            }
            return this;
        }

        /** Adds every entry, fetching each feed; on a network or feed error build() gives null. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel already set stops expand before any work; state stays CANCELLED and build
            // gives null.
            synchronized (this) {
                if (isCancelled())
                    return this;
                state = ExpanderState.RUNNING;
            }
            try {
                // The cancel flag is checked again before each entry, and entries added before a
                // cancel stay in items.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(trackTypes, i));
                    // A feed's episodes are added where the feed entry stands, so the order of the
                    // arrays is kept.
                    if (type == AudioItem.TrackType.FEED)
                        readFeed(files[i]);
                    else
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
                // end keeps CANCELLED, so a cancel during the last entry still makes build return
                // null.
                end(ExpanderState.DONE);
            } catch (IOException e) {
                // One failing feed stops the loop; earlier items stay collected, but build gives
                // null. When cancel's disconnect surfaces here, end keeps CANCELLED rather than
                // ERROR.
                e.printStackTrace();
                end(ExpanderState.ERROR);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                end(ExpanderState.ERROR);
            }
            return this;
        }

        /** The list, or null after a cancel or an error. */
        public Playlist build() {
            // PENDING is accepted so that a list filled only by addTracks, which never changes
            // state, can be built; RUNNING, ERROR and CANCELLED give null.
            if (state != ExpanderState.PENDING && state != ExpanderState.DONE)
                return null;
            // Example: with id null and path "Show/list", the id and folder become "Show/list" and
            // the name becomes "Show".
            String listId = id != null ? id : path;
            Playlist playlist = new Playlist(listId, name != null ? name : firstSegment(listId));
            playlist.folder = path != null ? path : listId;
            playlist.expandMode = expandMode;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = detailClassName;
            // Always the first segment of the id, the same value build gives as name when no name
            // was passed.
            playlist.ownerClassHint = firstSegment(listId);
            playlist.filesPrefix = filesPrefix;
            playlist.descriptionsPrefix = descriptionsPrefix;
            playlist.titlesPrefix = titlesPrefix;
            playlist.trackTypesPrefix = trackTypesPrefix;
            // A fresh expansion time, which save then keeps from that point on.
            playlist.timestamp = System.currentTimeMillis();
            for (AudioItem item : items)
                playlist.addItem(item);
            return playlist;
        }

        /**
         * Keeps CANCELLED in place, so a late DONE or ERROR cannot hide a cancel.
         */
        private synchronized void end(ExpanderState outcome) {
            if (!isCancelled())
                state = outcome;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            // 15-second limits on connecting and on each read, so a stalled server ends in an
            // IOException.
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            // Published before the cancel check below, so a cancel that comes on either side of
            // this line either stops the request here or disconnects it.
            connection = c;
            try {
                if (isCancelled())
                    return;
                // Any status other than 200 fails the whole expand through the IOException.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
                InputStream in = c.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespace processing off, prefixed tags keep names such as
                    // "itunes:author", which parseRss compares as plain strings.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser take it from the XML itself.
                    parser.setInput(in, null);
                    parseRss(parser);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared so that a later cancel no longer reaches this finished request.
                connection = null;
                c.disconnect();
            }
        }

        /** RSS 2.0: every channel/item with an enclosure becomes one REMOTE item. */
        private void parseRss(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Channel values come only from tags outside any item, so an item receives only those
            // seen before it starts.
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem item = null;
            // Depth of the open item tag; its direct children are at depth + 1.
            int depth = 0;
            // A cancel stops parsing at the next event, and the item open at that point is
            // dropped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        // Defaults from the channel; an author tag inside the item replaces the
                        // author.
                        item.album = channelTitle;
                        item.author = channelAuthor;
                        depth = parser.getDepth();
                    } else if ("enclosure".equals(tag) && item != null) {
                        // An enclosure is taken at any depth inside the item, and a later one
                        // replaces the url of an earlier one.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (item != null && parser.getDepth() == depth + 1) {
                        // Only direct children of the item are read as fields, so a title nested
                        // deeper inside it is ignored.
                        if ("title".equals(tag))
                            item.title = parser.nextText().trim();
                        else if ("description".equals(tag))
                            item.description = parser.nextText().trim();
                        else if ("pubDate".equals(tag))
                            item.date = parser.nextText().trim();
                        else if ("author".equals(tag) || "itunes:author".equals(tag))
                            item.author = parser.nextText().trim();
                        else if ("itunes:duration".equals(tag))
                            item.durationSeconds = parseDuration(parser.nextText());
                    } else if (item == null && "title".equals(tag) && channelTitle == null) {
                        // Only the first title outside an item becomes the channel title; later
                        // ones are ignored.
                        channelTitle = parser.nextText().trim();
                    } else if (item == null && "itunes:author".equals(tag)) {
                        channelAuthor = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                    // An item with no enclosure url is dropped. artist is copied from author only
                    // when the item closes, so an author tag anywhere in the item counts.
                    if (item.uri != null) {
                        item.artist = item.author;
                        items.add(item);
                    }
                    item = null;
                }
            }
        }

        /** "SS", "MM:SS" or "HH:MM:SS"; 0 if unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part multiplies the total so far by 60: "1:02:03" gives (1*60+2)*60+3 =
                // 3723, and "45" gives 45.
                for (String part : text.trim().split(":"))
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                // A non-numeric part gives 0 rather than a partial sum. So does empty text, which
                // splits into one empty part.
                return 0;
            }
            return seconds;
        }

        private static String entry(String[] array, int index) {
            // A missing or too short array gives null instead of throwing.
            return array != null && index < array.length ? array[index] : null;
        }

        private static String firstSegment(String text) {
            if (text == null)
                return null;
            int slash = text.indexOf('/');
            // Example: "Show/list" gives "Show"; with no slash, or a slash at index 0, the whole
            // text is kept.
            return slash > 0 ? text.substring(0, slash) : text;
        }
    }

    /**
     * Decodes only after all bytes are read, so a multi-byte UTF-8 character split across two
     * reads stays whole.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
            out.write(buffer, 0, n);
        return new String(out.toByteArray(), Charset.forName("UTF-8"));
    }
}
