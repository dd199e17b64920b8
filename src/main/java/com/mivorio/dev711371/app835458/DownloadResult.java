/*
 * Holds the numbers and song title read from one comma-separated Shoutcast statistics line; parse
 * builds a fresh instance and fills its public fields.
 */
package com.mivorio.dev711371.app835458;

/**
 * Statistics of a live stream's Shoutcast server (its 7.html line): listeners, bitrate, whether
 * it streams, and the song it plays. empty() stands for no statistics and is compared by identity.
 */
public class DownloadResult {
    /**
     * Shared instance with every field at its default; callers test for it with ==.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /** 0 when the server is offline. */
    public int serverStatus;
    private String songTitle = "";

    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Reads "current,status,peak,max,unique,bitrate,song title"; null if the line is not one. */
    static DownloadResult parse(String line) {
        // The limit of 7 keeps commas inside the song title: "12,1,40,100,9,128,Artist, Song"
        // gives the title "Artist, Song".
        String[] fields = line.split(",", 7);
        // Six fields are enough, and the title then stays "".
        if (fields.length < 6) {
            return null;
        }
        try {
            DownloadResult result = new DownloadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
