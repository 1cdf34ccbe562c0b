/*
 * Carries one episode's display fields and location, and travels between screens and the player
 * service as a Parcelable. Identity rests only on the uri, so copies and parcel round trips still
 * compare equal, and the TrackType decides how the player opens the uri and whether the download
 * cache is consulted.
 */
package com.mivorio.dev603083.app843183;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. The uri is the item's key: an asset path below the playlist's
 * folder, a local file path, or an http(s) url.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, as named (lower case) in the R.array.PodcastNNNNN_track_types arrays.
     * FEED entries are RSS feeds that expand into REMOTE items.
     */
    public enum TrackType {
        ASSET, FILE, REMOTE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Unknown or missing names count as REMOTE. */
        public static TrackType fromName(String name) {
            // Matching ignores case and surrounding spaces, so " Feed " gives FEED; a null or
            // unrecognized name gives REMOTE.
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim()))
                        return type;
                }
            }
            return REMOTE;
        }
    }

    /**
     * The uri is empty rather than null, so isSameAs compares the placeholder like any other item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String author;
    /** Publication date as written by the source (RFC 822 in feeds). */
    public String date;
    public int durationSeconds;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes REMOTE, so neither constructor leaves type null for isLiveStream and
        // writeToParcel to dereference.
        this.type = type != null ? type : TrackType.REMOTE;
    }

    protected AudioItem(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; adding a field means
        // changing both methods together.
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        author = in.readString();
        date = in.readString();
        durationSeconds = in.readInt();
        // The type travels as its enum name and fromName restores it.
        type = TrackType.fromName(in.readString());
    }

    /** The shared placeholder shown where no item is available. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same, one null is not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return a == b;
        return a.isSameAs(b);
    }

    /** Same item by value (its uri), e.g. for an item read back from a parcel. */
    public boolean isSameAs(AudioItem other) {
        // Title and the other fields are not compared, so an edited copy with the same uri still
        // counts as the same item.
        return other != null && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /** Fetched over the network (episode or live stream). */
    public boolean isDownloadable() {
        // FILE and ASSET items are opened directly and never looked up in the download cache; FEED
        // counts as neither downloadable nor local.
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    /** Bundled with the app, opened as the asset folder + "/" + uri. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(author);
        dest.writeString(date);
        dest.writeInt(durationSeconds);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
