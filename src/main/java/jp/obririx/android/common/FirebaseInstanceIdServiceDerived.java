/*
 * Receives Firebase instance-ID token refreshes and stores the new token in
 * FirebaseMessagingServiceDerived, but only while that class reports Google Play Services as
 * available.
 */
package jp.obririx.android.common;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIdServiceDerived extends FirebaseInstanceIdService
{
    @Override
    public void onTokenRefresh()
    {
        if ( !FirebaseMessagingServiceDerived.isGooglePlayServicesAvailable() )
        {
            return;
        }
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        FirebaseMessagingServiceDerived.LogD( "token by onTokenRefresh: " + refreshedToken );

        // A null token becomes "", which matches the initial stored value.
        FirebaseMessagingServiceDerived.setInstanceIdToken( refreshedToken == null ? "" : refreshedToken );
    }
}
