package fcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives token refresh callbacks and rebroadcasts the new token inside the app, so receivers
 * must listen for the action string used below.
 */
public class FCMInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called when the InstanceID token is generated or updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Broadcasts the new token to the rest of the app.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Receivers match on this exact action and the "fcm_token" extra, so renaming either
        // breaks delivery.
        Intent intent = new Intent("com.pririlia.wazeweather.INTENT_FIREBASE_CM_TOKEN_REFRESHED");
        intent.putExtra("fcm_token", token);
        // Limited to this app's package, so no other app receives the token.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
