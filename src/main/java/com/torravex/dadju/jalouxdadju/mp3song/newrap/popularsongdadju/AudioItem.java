/*
 * Models one playlist track, with its source kind, uri, title and optional metadata, and carries
 * it between components as a Parcelable. Two items count as the same track when their type, uri
 * and title match; description and metadata are ignored. writeToParcel and CREATOR must keep one
 * field order: uri, title, description, type name, album, artist, year.
 */
package com.torravex.dadju.jalouxdadju.mp3song.newrap.popularsongdadju;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** Reads a track type of the string-array resources ("asset", "remote", "live"). */
        static Type parse(String name) {
            // Trimming and upper-casing with Locale.US turns " live" into LIVE whatever the device
            // locale is. Any other text makes valueOf throw IllegalArgumentException, and a null
            // name throws NullPointerException.
            return Type.valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * empty() returns this one shared instance, so writing to its public fields changes it for
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String album = "";
    public String artist = "";
    public String year = "";
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item, and a null first item never matches a non-null one.
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isRemote() {
        // LIVE counts as remote here, so only ASSET items return false.
        return type != Type.ASSET;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file can be downloaded into the cache; an asset or a live stream cannot. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    public boolean isSameAs(AudioItem other) {
        // uri and title are compared null-safely; description, album, artist and year play no
        // part.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum name is written so CREATOR can rebuild the type with valueOf, which means type
        // must not be null here.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three readString calls return uri,
            // title and description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
