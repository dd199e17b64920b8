/*
 * Holds one track's address, metadata and kind, and classifies the address. Assets are known by
 * type, local files by uri prefix, and remote tracks are the non-empty rest. Two items are the
 * same track when their uris match. The player uses this to tell whether a requested track is the
 * one already loaded. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them, so the two must change together.
 */
package com.mivorio.dev711371.app835458;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: a sound bundled in the assets, a local file, a remote file or a live
 * stream. Parcelable, since the player service sends the current one with its state broadcasts.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, named in the screens' R.array.X_track_types by these constant names. A
     * PODCAST_FEED entry is not a track itself: PlaylistBuilder expands it into the feed's episodes.
     */
    public enum TrackType {
        ASSET_FILE, REMOTE_FILE, LIVE_STREAM, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type named in a track-types array; an empty or unknown name is a remote file. */
        static TrackType parse(String name) {
            // Names match exactly, case included. For example "live_stream", "" or null all fall
            // through to REMOTE_FILE.
            for (TrackType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return REMOTE_FILE;
        }
    }

    /**
     * AudioService compares its current item against empty() by reference, so empty() must keep
     * returning this one instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE_FILE);

    /** Asset path (below the playlist's folder), file path, content uri or URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Publication date as the feed gives it (DateParser reads it). */
    public String date;
    /** Length in seconds, 0 if unknown. */
    public int duration;
    public String season;
    public String episode;
    /** Page text shown with the track info. */
    public String html;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that matches no track, e.g. the service's current item while nothing is loaded. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET_FILE;
    }

    /** Path of a bundled sound below the assets, in the playlist's folder (if any). */
    public String getAssetPath(String folder) {
        // With folder "sounds" and uri "bell.ogg" this gives "sounds/bell.ogg". A null or empty
        // folder leaves the uri unchanged.
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    /** A file on this device: a path, file: or content: uri. */
    public boolean isLocal() {
        // An asset never counts as local, whatever its uri looks like.
        return !isAsset() && uri != null && (uri.startsWith("/") || uri.startsWith("file:") || uri.startsWith("content:"));
    }

    /** Fetched over the network (a remote file or a live stream). */
    public boolean isRemote() {
        // Remote means not an asset, not local, and a non-empty uri. An http URL qualifies, and so
        // does a bare "track.mp3" of a non-asset type. EMPTY, with uri "", is none of asset, local
        // or remote.
        return !isAsset() && !isLocal() && uri != null && uri.length() > 0;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /** Whether sharing the track shares its address too. */
    public boolean isLink() {
        return isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        // A null uri never matches, not even another null uri. Metadata differences are ignored.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // The same reference, two nulls included, counts as the same; null against an item does
        // not.
        return a == b || (a != null && a.isSameAs(b));
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        date = in.readString();
        duration = in.readInt();
        season = in.readString();
        episode = in.readString();
        html = in.readString();
        // valueOf throws IllegalArgumentException for a name outside the enum, unlike parse, which
        // falls back to REMOTE_FILE.
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(season);
        dest.writeString(episode);
        dest.writeString(html);
        // The type is written by name(), so it must be set before parcelling; a null type throws
        // NullPointerException here.
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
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
