// Stand-in for Google Play services (the device's Google services; their client library needs the
// Play services app, which no host here has): called members only. The client always connects.
package com.google.android.gms.common;

public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
