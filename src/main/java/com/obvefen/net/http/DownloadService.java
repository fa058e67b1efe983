package com.obvefen.net.http;

/**
 * The former file download service; only IDownloadServiceListener names it.
 */
public class DownloadService {
}
