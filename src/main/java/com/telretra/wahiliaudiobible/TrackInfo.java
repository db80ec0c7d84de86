/*
 * Plain holder whose fields stay null until a reader sets them.
 */
package com.telretra.wahiliaudiobible;

/**
 * A track's artist, album and year, as its tags give them.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
