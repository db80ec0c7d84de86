/*
 * Holds one track's texts, address and type, and carries them between components as a Parcelable.
 * The type decides how AudioService opens the track and which menu actions AudioListAdapter
 * offers: only URL tracks are downloadable, only STREAM tracks lack a rewind action, and isUrl
 * also covers STREAM. writeToParcel and CREATOR must keep the same field order.
 */
package com.telretra.wahiliaudiobible;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}. The uri is a file name in the playlist's asset folder for
 * asset tracks and an address for the others.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types as the *_track_types arrays write them, in lower case.
     */
    public enum Type {
        ASSET,
        URL,
        STREAM,
        /**
         * PLAYLIST counts as neither asset, URL nor downloadable.
         */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.URL);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * One shared item with no title and no address.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null do not.
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * True for the same type, address and title.
     */
    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year are not compared.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /**
     * Only remote files can be downloaded to the cache; live streams never end.
     */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public boolean isUrl() {
        return type == Type.URL || type == Type.STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written last, so CREATOR reads it last.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null here and set once the three later strings are read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws on a name that matches no constant.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
