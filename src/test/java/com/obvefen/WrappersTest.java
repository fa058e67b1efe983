/*
 * Loads each named peer class by reflection and constructs it, with the application context for a
 * View subclass and with no arguments otherwise. It then checks that the instance is an
 * IGCUserPeer and that the class extends or implements an SDK type. Finally, each non-empty line
 * of its static __md_methods string must name a native method the class itself declares.
 */
package com.obvefen;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import mono.android.IGCUserPeer;

/**
 * The Xamarin app's Java peers load and construct under the host stand-in, and name only native
 * methods of their own in __md_methods.
 */
@RunWith(RobolectricTestRunner.class)
public class WrappersTest {

    private static final String[] PEERS = {
            "md58fa06d4f116a8e10af5afd80f93a5551.StyledPickerRenderer",
            "md5949a3f362195e24545d580cfd70b71f8.SplashActivity",
            "md5b9c7a72f4551989737ac597b5bd8db24.InboxListener",
            "md5c39d79142f28ddbf0e12209bf078177e.ContentsListener",
            "md5d7f452a14bce6254457978fd8db385cd.AuthCodeListener",
            "md5d7f452a14bce6254457978fd8db385cd.IdentityListener",
            "md5d7f452a14bce6254457978fd8db385cd.IdentityManager_AccessTokenCallbackImpl",
            "md5d7f452a14bce6254457978fd8db385cd.UserListener",
            "mono.com.obvefen.core.FileCacheListenerImplementor",
            "mono.com.obvefen.core.Session_ClientResetListenerImplementor",
            "mono.com.obvefen.core.UserImpl_OptOutListenerImplementor",
            "mono.com.obvefen.net.IRequestListenerImplementor",
            "mono.com.obvefen.net.IRequestQueueListenerImplementor",
    };

    @Test
    public void peersConstructAndBindOnlyTheirNativeMethods() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        for (String name : PEERS) {
            final Class<?> peer = Class.forName(name);
            // View subclasses are only built with a Context constructor; every other peer needs a
            // public no-argument constructor.
            final Object instance = View.class.isAssignableFrom(peer)
                    ? peer.getConstructor(Context.class).newInstance(context)
                    : peer.getConstructor().newInstance();
            assertTrue(name, instance instanceof IGCUserPeer);
            // An md5 peer qualifies through a superclass other than Object; any peer qualifies by
            // implementing a com.obvefen interface.
            boolean sdkType = peer.getName().startsWith("md5") && !peer.getSuperclass().equals(Object.class);
            for (Class<?> type : peer.getInterfaces()) {
                sdkType |= type.getName().startsWith("com.obvefen.");
            }
            assertTrue(name, sdkType);
            // Entries are separated by newlines, and the text before the first ':' is the method
            // name, so "run:()V" checks "run".
            for (String entry : ((String) peer.getField("__md_methods").get(null)).split("\n")) {
                if (!entry.isEmpty()) {
                    boolean bound = false;
                    for (Method method : peer.getDeclaredMethods()) {
                        // Only methods declared on the peer itself count, and any native overload
                        // with that name is enough.
                        bound |= method.getName().equals(entry.split(":")[0]) && Modifier.isNative(method.getModifiers());
                    }
                    assertTrue(name + " " + entry, bound);
                }
            }
        }
    }
}
