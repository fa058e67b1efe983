package com.obvefen.net;

import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.obvefen.core.Config;

import java.net.URL;
import java.util.List;

/**
 * Utils to manipulate app web cookies.
 *
 */
public class CookieUtils
{
    /**
     * Stores the given cookies for the URL in the web cookie store.
     *
     * @param serverURL
     * @param newCookies
     */
    @SuppressWarnings( "deprecation" )
    public static void updateCookies( final String serverURL, final List<String> newCookies )
    {
        // newCookies must be non-null. An empty list still flushes the store.
        final CookieManager cookieManager = CookieManager.getInstance();
        // API 21+ flushes directly, older versions go through CookieSyncManager
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            for( String cookie : newCookies ) {
                cookieManager.setCookie( serverURL, cookie );
            }
            cookieManager.flush();
        }
        else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.getInstance();
            cookieSyncMngr.startSync();
            for( String cookie : newCookies ) {
                cookieManager.setCookie( serverURL, cookie );
            }
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Gets cookies for the URL for use in handing back in a response to a request
     *
     * @param serverURL
     * @return a String object of the encoded cookie string for the URL
     */
    @SuppressWarnings( "deprecation" )
    public static String getCookieString( final String serverURL )
    {
        final CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie( serverURL );
    }

    /**
     * Expires all cookies of the configured server domain, for both http and https.
     */
    @SuppressWarnings( "deprecation" )
    public static void removeAllCookies()
    {
        CookieManager cm = CookieManager.getInstance();
        String domain = makeDomain( Config.getInstance().getServerURL() );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // expires the cookies of the server domain
            removeCookies( cm, domain );
            cm.flush();
        } else {
            CookieSyncManager csm = CookieSyncManager.getInstance();
            csm.startSync();
            removeCookies( cm, domain );
            cm.removeExpiredCookie();
            csm.stopSync();
            csm.sync();
        }
    }

    private static void removeCookies( CookieManager cm, String domain ) {
        // Cookies are looked up per URL, so the same domain is visited under both schemes to reach
        // every cookie stored for it.
        for( String scheme : "http:https".split( ":" ) ) {
            String url = scheme + "://"  + domain;
            String cookieString = cm.getCookie(url);
            if(cookieString != null) {
                for (String kv : cookieString.split(";")) {
                    // Each segment is "name=value". Only the trimmed name is kept. A segment such
                    // as a lone "=" splits into no pieces and is skipped.
                    String[] attribute = kv.split("=");
                    if(attribute.length > 0) {
                        // Overwrite the cookie with an already expired one so it gets dropped
                        String cookie = String.format( "%s=%s; domain=%s; expires=Thu, 18 Dec 2013 12:00:00 UTC", attribute[ 0 ].trim(), domain, domain );
                        cm.setCookie(url, cookie);
                    }
                }
            }
            // Runs once per scheme, after that scheme's cookies were overwritten.
            cm.removeExpiredCookie();
        }
    }

    private static String makeDomain( final String sURL )
    {
        String toReturn = sURL;

        try
        {
            final URL url = new URL( sURL );
            if( url != null &&
                url.getHost() != null )
            {
                toReturn = url.getHost();
                final String[] hostParts = url.getHost().split( "[.]" );
                if( hostParts != null &&
                    hostParts.length >= 2 ) {
                    toReturn = String.format( "%s.%s", hostParts[ hostParts.length - 2 ], hostParts[ hostParts.length - 1 ] );
                }
            }

        } catch( Exception e )
        {
            Log.e( "ObveFen.Session", "issue", e );
        }
        return toReturn;
    }

    /**
     * Ensure that we accept cookies. The argument is ignored, cookies are always accepted.
     * @param enabled
     */
    @SuppressWarnings( "deprecation" )
    public static void setAcceptCookie(boolean enabled) {
        CookieManager cm = CookieManager.getInstance();

        cm.setAcceptCookie( true );
    }

    /**
     * Force CookieManager to write cookies to storage now.
     */
    @SuppressWarnings( "deprecation" )
    public static void forceSync()
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.flush();
        }
        else {
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Allows retrieval of a specific cookie key from the cookie jar.
     *
     * @param serverURL -- the server URL for the cookie jar
     * @param key -- the key to retrieve
     * @return the value associated with the key
     */
    @SuppressWarnings( "deprecation" )
    public static String getCookieForKey( final String serverURL, final String key )
    {
        String toReturn = null;


        final CookieManager cookieManager = CookieManager.getInstance();
        final String allCookies = cookieManager.getCookie( serverURL );
        if( allCookies != null ) {
            // Returns null when the store has nothing for the URL or no name matches. Names are
            // compared after trimming; the value, everything after the first '=', is returned
            // untrimmed. The first match wins.
            for( String c : allCookies.split( ";" ) ) {
                Log.d( "CKE", c.split( "=" )[ 0 ] + "" );
                String[] kv = c.split( "=", 2 );
                if( kv[ 0 ].trim().equals( key ) ) {
                    toReturn = kv[ 1 ];
                    break;
                }
            }
        }
        return toReturn;
    }
}
