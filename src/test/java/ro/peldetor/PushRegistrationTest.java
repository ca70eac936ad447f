/*
 * Checks that a token refresh ends with this device registered on the backend under the account
 * AppHost adds. The listener service is started with the refresh intent, and the registration
 * service it asks for is run by hand from the captured intent. The test then waits for the backend
 * to record a device and compares its fields.
 */
package ro.peldetor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import ro.peldetor.services.BPInstanceIDListenerService;
import ro.peldetor.services.BPRegistrationIntentService;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void tokenRefreshRegistersThisDeviceWithTheBackend() throws Exception {
		AppHost.installedAndAllowed();
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(BPInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
		// Robolectric only records the service start, so the captured intent is run through a
		// second controller.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(BPRegistrationIntentService.class.getName(), registration.getComponent().getClassName());
		Robolectric.buildService(BPRegistrationIntentService.class, registration).create().startCommand(0, 1);
		// The backend is polled up to 200 times at 25 ms, about 5 s, for its first device record.
		for (int wait = 0; wait < 200 && backend.devices().isEmpty(); wait++) {
			Thread.sleep(25);
		}
		Map<String, List<String>> device = backend.devices().get(0);
		assertEquals(List.of(AppHost.ACCOUNT), device.get("user_id"));
		// device_id must be the same token the registration service read.
		assertEquals(List.of(InstanceID.getInstance(app).getToken()), device.get("device_id"));
	}
}
