/*
 * Three callbacks, each receiving the FileCache; one also gets a string.
 */
package com.obvefen.core;

public interface FileCacheListener {

    void onAchievementsReady(FileCache cache);

    void onFileCacheStartedDownload(FileCache cache, String value);

    void onFileCacheUpdated(FileCache cache);
}
