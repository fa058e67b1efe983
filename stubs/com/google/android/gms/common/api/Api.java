// Stand-in for Google Play services (the device's Google services; their client library needs the
// Play services app, which no host here has): called members only. The client always connects.
package com.google.android.gms.common.api;

/** Names a Google API a client asks for. */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
