package ro.peldetor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.Backend;

/**
 * The host's part for the tests and the start: the backend stand-in, a media engine that knows
 * every sound, background tasks run as they are handed over, and the app's static state as a
 * new process has it.
 */
final class AppHost {
	static final String ACCOUNT = "parinte@example.com";

	private AppHost() {
	}

	static Backend start() throws IOException {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Constants.PAYED_PACKAGES = new String[5];
		Constants.PROMO = new HashMap<>();
		return Backend.start();
	}

	/** The device has a Google account and has granted the app's permissions. */
	static void installedAndAllowed() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Starts an activity as a device does: created, resumed, visible, then given focus. */
	static <T extends Activity> ActivityController<T> launch(ActivityController<T> controller) {
		controller.setup();
		idle();
		controller.windowFocusChanged(true);
		idle();
		return controller;
	}

	static <T extends Activity> ActivityController<T> launch(Class<T> activity) {
		return launch(Robolectric.buildActivity(activity));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
