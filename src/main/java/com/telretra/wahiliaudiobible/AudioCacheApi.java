package com.telretra.wahiliaudiobible;

/**
 * The type of the audio cache service, as its clients see it.
 */
public interface AudioCacheApi {
}
