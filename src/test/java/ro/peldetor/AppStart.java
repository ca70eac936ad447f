/*
 * Runs the one JUnit method, start, through main, so the app's first launch can be watched from a
 * terminal rather than read as test results. The backend gets two payment amounts, a latest
 * version of 1 with empty text, and one archive per free story. MainMenu is then launched without
 * the account or permissions AppHost can grant, so the first-start dialog is what shows. The
 * screen is printed on opening and again after the dialog's delay. The last frame, with any
 * showing dialog drawn centred over it, is written as a PNG.
 */
package ro.peldetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/**
 * Starts the app in its host, Robolectric, as a device launches it on a fresh install, with the
 * backend stand-in running; prints what the screen shows and writes target/main-menu.png.
 * Run with: mvn -B -q test-compile exec:java -Dexec.mainClass=ro.peldetor.AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * JUnitCore runs start under its RobolectricTestRunner, so the Android environment is set up
	 * as in a test run; each failure's trace is printed, and the exit code is 0 only if the method
	 * passed.
	 */
	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(AppStart.class, "start"));
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Backend backend = AppHost.start();
		backend.setPaymentAmounts("4", "5");
		backend.setLatestVersion(1, "");
		// Registers one archive, built by StoryArchives, for each entry of
		// Constants.FREE_STORY_FILENAME, under that story's file name.
		for (int story = 0; story < Constants.FREE_STORY_FILENAME.length; story++) {
			backend.addStory(StoryArchives.fileName(story, 0), 0, StoryArchives.of(story, 0));
		}

		MainMenu menu = AppHost.launch(MainMenu.class).get();
		print(menu, "on opening");
		// the permissions dialog enables OK after three seconds
		Thread.sleep(3500);
		// Sleeping runs nothing on the paused main looper; idleFor then runs what has become due
		// and moves its clock 100 ms, so the second print sees the enabled button.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		print(menu, "after 3 s");
		screenshot(menu, "target/main-menu.png");
		backend.stop();
	}

	private static void print(MainMenu menu, String when) {
		System.out.println("== Main menu, " + when);
		// Only the latest dialog is looked at, and only while it shows; for an alert, its message
		// and each visible button with its enabled state are printed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
			if (dialog instanceof AlertDialog) {
				AlertDialog alert = (AlertDialog) dialog;
				TextView message = alert.findViewById(android.R.id.message);
				System.out.println("  " + (message == null ? "" : message.getText()));
				for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
					if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == View.VISIBLE) {
						System.out.println("  [" + alert.getButton(which).getText() + "] "
								+ (alert.getButton(which).isEnabled() ? "enabled" : "disabled"));
					}
				}
			}
		}
		ViewPager pager = menu.findViewById(R.id.menuViewPager);
		// The pager's item index starts at 0, so item 0 prints as page 1 of the adapter's count.
		System.out.println("Pager page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount());
		for (int i = 1; i <= 23; i++) {
			// Overlay ids are looked up by name for covers 1 to 23; a number with no such view in
			// the layout prints nothing.
			ImageView overlay = menu.findViewById(menu.getResources().getIdentifier("imageStoryOverlayer" + i, "id", menu.getPackageName()));
			if (overlay != null) {
				System.out.println("  cover " + i + ": " + overlayState(overlay));
			}
		}
	}

	private static String overlayState(ImageView overlay) {
		// getCreatedFromResId is 0 when the drawable came from no resource, which prints as not
		// bound; otherwise the resource's entry name is shown.
		int resource = shadowOf(overlay.getDrawable()).getCreatedFromResId();
		return resource == 0 ? "not bound" : overlay.getResources().getResourceEntryName(resource);
	}

	private static void screenshot(Activity activity, String path) throws IOException {
		// The decor view is drawn into a bitmap of its own size; a dialog lives in its own window,
		// so its decor view is drawn afterwards onto the same canvas.
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			// Centres the dialog on the screen: with a 480 by 800 screen and a 400 by 300 dialog
			// the canvas moves by 40 and 250.
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + path);
	}
}
