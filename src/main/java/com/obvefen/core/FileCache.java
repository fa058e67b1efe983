package com.obvefen.core;

/**
 * The former file cache; only FileCacheListener names it.
 */
public class FileCache {
}
