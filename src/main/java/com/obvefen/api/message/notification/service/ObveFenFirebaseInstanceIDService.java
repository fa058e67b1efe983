package com.obvefen.api.message.notification.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.obvefen.core.message.PushMessageHelper;

@SuppressWarnings("ALL")
public class ObveFenFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Called if InstanceID token is updated. Stores the refreshed token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Only stores the token. Unlike the GCM path, no registration is started here.
        PushMessageHelper.storeFirebaseToken(refreshedToken);
    }
}
