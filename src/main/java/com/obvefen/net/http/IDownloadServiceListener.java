package com.obvefen.net.http;

/**
 * Interface for the listener of the file download service
 */
public interface IDownloadServiceListener
{
    // no file yet
    public static final int STATUS_LOADING = 0;
    // loaded correctly
    public static final int STATUS_OK = 1;
    // some error
    public static final int STATUS_UNUSABLE = 3;
    // signature does not match
    public static final int STATUS_SIGNATURE_MISMATCH = 4;
    // downloaded data size does not match the expected size
    public static final int STATUS_SIZE_MISMATCH = 5;
    // connection problem
    public static final int STATUS_CONNECTION_ERROR = 6;
    // file system problem
    public static final int STATUS_FILE_SYSTEM_ERROR = 7;

    /**
     * Called when the file download is complete
     * @param sender        - sender object
     * @param urlString     - URL string of the file
     * @param status        - download status
     * @param localFilename - the name of the download file
     */
    void onFileDownloadResult(
            final DownloadService sender,
            final String urlString,
            final int status,
            final String localFilename
    );
}
