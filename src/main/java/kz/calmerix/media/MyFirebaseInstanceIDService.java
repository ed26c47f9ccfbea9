/*
 * Receives Firebase instance-ID token refreshes and only writes the new token to the debug log.
 */
package kz.calmerix.media;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("MyFIDService", "Refreshed token: " + refreshedToken);

    }
}
