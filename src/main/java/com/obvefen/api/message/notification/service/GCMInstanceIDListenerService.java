package com.obvefen.api.message.notification.service;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.obvefen.core.message.PushMessageHelper;

@SuppressWarnings("ALL")
public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "ObveFen.InstanceID";

    /**
     * Called if InstanceID token is updated. Registers again in the background.
     */
    @Override
    public void onTokenRefresh() {
        // A refreshed token makes any earlier registration stale, so the whole registration is run
        // again.
        PushMessageHelper.registerInBackground();
    }
}
