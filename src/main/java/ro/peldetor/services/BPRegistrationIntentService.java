/*
 * Runs on the service's worker thread: it reads the instance token and hands it, with the
 * application context, to a new MobileDeviceResponse task.
 */
package ro.peldetor.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import ro.peldetor.asyncTasks.MobileDeviceResponse;

/**
 * Gets this device's push token and registers it on the server.
 */
public class BPRegistrationIntentService extends IntentService {

    private static final String TAG = "BPRegistrationIntentService";

    public BPRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = InstanceID.getInstance(this).getToken();
        // The task gets the application context, which outlives this service, since the
        // IntentService stops itself once its queued intents are handled.
        new MobileDeviceResponse(getApplicationContext(), token).execute();
    }
}
