// Stand-in for Google Play services (the device's Google services; their client library needs the
// Play services app, which no host here has): called members only. The client always connects.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
