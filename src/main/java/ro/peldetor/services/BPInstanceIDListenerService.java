package ro.peldetor.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class BPInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "BPInstanceIDListenerService";

    /**
     * Callback that is invoked when a new token for this application
     * is generated. 
     */
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, BPRegistrationIntentService.class);
        startService(intent);
    }
}
