/*
 * Drives MainMenu under Robolectric against the backend AppHost starts, covering permission
 * prompts, server data and the update offer, cover states and taps, music, the exit panel and the
 * like/rate dialog. setUp gives each test a fresh backend and static state and clears keepMusicOn,
 * and tearDown stops the backend. Every test except the permissions one grants the account and
 * permissions before launching; that one grants them only after its dialogs. The static helpers
 * press buttons, read the latest dialog and the next started activity, and read settings from the
 * app's DB; SettingsScreensTest reuses next and setting.
 */
package ro.peldetor;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STOPPED;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
		// keepMusicOn is static and so outlives an activity; clearing it keeps one test's value
		// from reaching the next.
		MainMenu.keepMusicOn = false;
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void startsWithEightPagesOfCovers() {
		AppHost.installedAndAllowed();
		MainMenu menu = AppHost.launch(MainMenu.class).get();
		ViewPager pager = menu.findViewById(R.id.menuViewPager);
		assertEquals(8, pager.getAdapter().getCount());
		// With nothing paid or downloaded, cover 5 shows the download overlay and takes taps.
		assertEquals("b_over_download", drawable(menu.findViewById(R.id.imageStoryOverlayer5)));
		assertTrue(menu.findViewById(R.id.imageStoryOverlayer5).hasOnClickListeners());
	}

	@Test
	public void firstStartAsksForPermissionsThenFetchesServerDataOrExits() throws Exception {
		backend.setPaymentAmounts("7", "8");
		// Two menus start without permissions: denying gets the first permission denied and must
		// exit, while menu goes through the details link and is granted.
		MainMenu denying = AppHost.launch(MainMenu.class).get();
		AlertDialog denyingAsk = dialog();
		// start is taken before the second launch, so the 3 s check bounds how early that dialog's
		// OK can become enabled.
		long start = System.currentTimeMillis();
		MainMenu menu = AppHost.launch(MainMenu.class).get();
		AlertDialog ask = dialog();
		assertFalse(ask.getButton(BUTTON_POSITIVE).isEnabled());
		// Polls up to 100 times at 50 ms, about 5 s, idling the main looper each time so the
		// delayed enabling can run.
		for (int wait = 0; wait < 100 && !ask.getButton(BUTTON_POSITIVE).isEnabled(); wait++) {
			Thread.sleep(50);
			AppHost.idle();
		}
		assertTrue(ask.getButton(BUTTON_POSITIVE).isEnabled());
		assertTrue(System.currentTimeMillis() - start >= 3000);

		// OK sends the request; the answer denies the first permission, and the denied dialog's OK
		// finishes that activity.
		press(denyingAsk, BUTTON_POSITIVE);
		answer(denying, PERMISSION_DENIED);
		assertEquals(menu.getString(R.string.acceptPermissionsV6DeniedTitle), shadowOf(dialog()).getTitle());
		press(dialog(), BUTTON_POSITIVE);
		assertTrue(denying.isFinishing());

		// The neutral button opens the permission details link and leaves a new dialog showing,
		// whose OK leads to the request.
		press(ask, BUTTON_NEUTRAL);
		assertEquals(menu.getString(R.string.permissionDetails), next(menu).getDataString());
		assertNotSame(ask, dialog());
		assertTrue(dialog().isShowing());
		press(dialog(), BUTTON_POSITIVE);
		// The account and grants are added before the granted answer, so the state matches what
		// the answer reports; a green toast follows and the card amount 7 is stored.
		AppHost.installedAndAllowed();
		answer(menu, PERMISSION_GRANTED);
		assertEquals(menu.getString(R.string.acceptPermissionsV6Accepted), ShadowToast.getTextOfLatestToast());
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
		assertEquals(menu.getColor(R.color.green), toast.getCurrentTextColor());
		assertEquals("7", setting("PAYMENT_AMOUNT_CARD"));
	}

	/** The system's answer to the menu's request: the first permission as given, the other granted. */
	private static void answer(MainMenu menu, int first) {
		// The last request's code and permissions are passed back so the result reaches the same
		// handler, with two results in the array.
		PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
		menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { first, PERMISSION_GRANTED });
		// Idling runs what the result handler posted to the main looper, such as dialogs and
		// toasts.
		AppHost.idle();
	}

	@Test
	public void startFetchesServerDataAndOffersANewerVersionEveryFifthStart() {
		AppHost.installedAndAllowed();
		backend.setPaymentAmounts("7", "8");
		backend.setLatestVersion(2, "<b>Povesti noi</b>");
		// Eleven starts are made; start % 5 == 1 holds for 1, 6 and 11, the starts where the
		// update dialog must show.
		for (int start = 1; start <= 11; start++) {
			ShadowDialog.reset();
			ActivityController<MainMenu> menu = AppHost.launch(Robolectric.buildActivity(MainMenu.class));
			// Start 1 reads the server's empty list; package 2 is marked paid only after this
			// check, so each later start reads [2].
			assertEquals(start == 1 ? "[]" : "[2]", Arrays.toString(Constants.PAYED_PACKAGES));
			backend.markPaid(AppHost.ACCOUNT, 2);
			AlertDialog update = dialog();
			assertEquals("start " + start, start % 5 == 1, update != null && update.isShowing());
			if (start == 1) {
				// The version text is shown with its markup rendered, so the message reads without
				// the tags.
				assertEquals("Povesti noi", ((TextView) update.findViewById(android.R.id.message)).getText().toString());
				press(update, BUTTON_POSITIVE);
				// The update's OK opens the app's store page.
				assertEquals("market://details?id=ro.peldetor", next(menu.get()).getDataString());
			} else if (start == 6) {
				press(update, BUTTON_NEGATIVE);
				assertFalse(update.isShowing());
			}
			menu.pause().stop().destroy();
		}
		// Both payment amounts from the backend end up in the settings table.
		assertEquals("7", setting("PAYMENT_AMOUNT_CARD"));
		assertEquals("8", setting("PAYMENT_AMOUNT_SMS"));
	}

	@Test
	public void coversShowTheirStateAndTapToTheirScreen() throws Exception {
		AppHost.installedAndAllowed();
		// Package 3 is paid and two archives are downloaded beforehand, so covers show paid,
		// downloaded and bonus states.
		backend.markPaid(AppHost.ACCOUNT, 3);
		StoryArchives.download(1, 0);
		StoryArchives.download(15, 1);
		MainMenu menu = AppHost.launch(MainMenu.class).get();
		// page, cover, overlay: free 1 and 2, bonus stories of packages 1 and 2, package 3 paid
		Object[][] covers = { { 1, 1, "b_over_download" }, { 1, 2, "b_over_downloaded" }, { 1, 6, "b_over_bonus" },
				{ 2, 7, "b_over_buy" }, { 3, 12, "b_over_bonus" }, { 5, 18, "b_over_buyed_download" },
				{ 6, 21, "b_over_buyed_downloaded" } };
		// Pages run from 7 down to 0; the current page's bullet must be on and the next one off,
		// wrapping at the end: on page 7 bullet 8 is on and bullet 1, from (7 + 1) % 8 + 1, is
		// off.
		for (int page = 7; page >= 0; page--) {
			page(menu, page);
			assertEquals("bullet_on", drawable(menu.findViewById(id(menu, "imageViewMenuPage" + (page + 1)))));
			assertEquals("bullet_off", drawable(menu.findViewById(id(menu, "imageViewMenuPage" + ((page + 1) % 8 + 1)))));
			for (Object[] cover : covers) {
				if ((int) cover[0] == page) {
					assertEquals("cover " + cover[1], cover[2], drawable(cover(menu, (int) cover[1])));
				}
			}
		}
		// page, cover, tab, the download dialog's story or the payment's package
		Object[][] taps = { { 0, 1, 0, menu.getString(R.string.b1_html) }, { 2, 7, 2, "1:" }, { 6, 19, 2, menu.getString(R.string.b19_html) } };
		for (Object[] tap : taps) {
			page(menu, (int) tap[0]);
			// The reset makes dialog() return only a dialog this tap opens.
			ShadowDialog.reset();
			cover(menu, (int) tap[1]).performClick();
			// The intent the tap started is launched as StoriesManager; an expected text ending in
			// ':' is read from the package number field, the others from the download dialog's
			// story name.
			StoriesManager manager = AppHost.launch(Robolectric.buildActivity(StoriesManager.class, next(menu))).get();
			assertEquals(tap[2], ((ViewFlipper) manager.findViewById(R.id.storiesManagerViewFlipper)).getDisplayedChild());
			String expected = (String) tap[3];
			TextView text = expected.endsWith(":") ? manager.findViewById(R.id.textViewPackageNumber)
					: dialog().findViewById(R.id.textViewDownloadStoryName);
			assertTrue(text.getText().toString().endsWith(expected));
		}
		// downloaded: page, cover, its story's unpacked first page
		Object[][] opens = { { 1, 2, "b02p00f.jpg" }, { 6, 21, "b21p00f.jpg" } };
		for (Object[] open : opens) {
			page(menu, (int) open[0]);
			cover(menu, (int) open[1]).performClick();
			// Idling runs what the tap posted before the started activity and the unpacked file
			// are checked.
			AppHost.idle();
			assertEquals(Stories.class.getName(), next(menu).getComponent().getClassName());
			assertTrue(new File(StoriesManager._cacheFolderPath(), (String) open[2]).exists());
		}
		page(menu, 7);
		// The coming-soon image on the last page opens Other.
		menu.findViewById(R.id.imageStorySoon).performClick();
		assertEquals(Other.class.getName(), next(menu).getComponent().getClassName());
	}

	@Test
	public void musicPlaysAtTheStoredVolumeIntoOwnScreensAndStopsInBackground() {
		AppHost.installedAndAllowed();
		ActivityController<MainMenu> menu = AppHost.launch(Robolectric.buildActivity(MainMenu.class));
		ShadowMediaPlayer music = shadowOf(menu.get().backgroundSound);
		// The expected volumes, 0.301 for the stored 75 and 1 for 100, match 1 - log(100 - v) /
		// log(100) for v below 100, so the level is not linear in the percentage.
		assertEquals(STARTED, music.getState());
		assertEquals(0.301f, music.getLeftVolume(), 0.001f);
		assertEquals("75", setting("MAIN_MENU_VOLUME"));
		// After the settings tap the first stop keeps the music playing; a later stop with no such
		// tap stops it.
		menu.get().findViewById(R.id.imageSettings).performClick();
		menu.pause().stop();
		assertEquals(STARTED, music.getState());
		menu.restart().resume().pause().stop();
		assertEquals(STOPPED, music.getState());
		menu.restart().resume();
		assertEquals(STARTED, music.getState());

		// A new volume is stored before destroy releases the player (END); the next menu reads 100
		// and plays at full volume.
		new DatabaseHandlerSettings(menu.get()).replaceSetting(new Settings("MAIN_MENU_VOLUME", "100"));
		menu.pause().stop().destroy();
		assertEquals(END, music.getState());
		assertEquals(1f, shadowOf(AppHost.launch(MainMenu.class).get().backgroundSound).getLeftVolume(), 0.001f);
	}

	@Test
	public void exitPanelOpensLinksHidesAndExits() throws Exception {
		AppHost.installedAndAllowed();
		MainMenu menu = AppHost.launch(MainMenu.class).get();
		View panel = menu.findViewById(R.id.exitRelativeLayout);
		// Back opens the exit panel instead of leaving the app.
		menu.onBackPressed();
		assertEquals(View.VISIBLE, panel.getVisibility());
		menu.findViewById(R.id.exitImageView1).performClick();
		assertEquals("https://www.facebook.com/storybooks.example", next(menu).getDataString());
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(menu.getPackageManager()).installPackage(facebook);
		menu.findViewById(R.id.exitImageView1).performClick();
		assertEquals("fb://page/" + menu.getString(R.string.facebookId), next(menu).getDataString());
		menu.findViewById(R.id.exitImageView2).performClick();
		assertEquals("market://details?id=ro.peldetor", next(menu).getDataString());
		// checkActivities(true) makes starting an intent that no activity handles fail, so the
		// store link shows the not-found toast instead.
		shadowOf(menu.getApplication()).checkActivities(true);
		menu.findViewById(R.id.exitImageView2).performClick();
		assertEquals(menu.getString(R.string.googlePlayNotFound), ShadowToast.getTextOfLatestToast());
		menu.findViewById(R.id.exitImageView3).performClick();
		assertEquals(View.GONE, panel.getVisibility());

		// The display count of story 2 is set to 3; among the 23 counts sent on exit it sits at
		// index 1.
		new DatabaseHandlerSettings(menu).replaceSetting(new Settings("STORY_2_DISPLAY_CNT", "3"));
		// Both ways out, the fourth icon and a second back press, must finish the menu, delete the
		// unpacked cache folder and send usage stats; way also indexes the backend's stored
		// reports.
		for (int way = 0; way < 2; way++) {
			// A file is put into the cache folder each time, so its removal on exit can be seen.
			File unpacked = new File(StoriesManager._cacheFolderPath(), "b01p00f.jpg");
			unpacked.getParentFile().mkdirs();
			assertTrue(unpacked.createNewFile());
			menu = AppHost.launch(MainMenu.class).get();
			menu.onBackPressed();
			if (way == 0) {
				menu.findViewById(R.id.exitImageView4).performClick();
			} else {
				menu.onBackPressed();
			}
			assertTrue(menu.isFinishing());
			assertFalse(unpacked.getParentFile().exists());
			assertEquals(List.of(AppHost.ACCOUNT), backend.usageStats().get(way).get("gan"));
			List<String> counts = backend.usageStats().get(way).get("s[]");
			assertEquals(23, counts.size());
			assertEquals("3", counts.get(1));
		}
	}

	@Test
	public void likeRateDialogAfterStoriesAsksStoresTheChosenPeriod() {
		AppHost.installedAndAllowed();
		ActivityController<MainMenu> menu = AppHost.launch(Robolectric.buildActivity(MainMenu.class));
		// a button or icon of the dialog, the period it stores, the link it opens
		Object[][] choices = { { R.id.imageViewGooglePlay, "35", "market://details?id=ro.peldetor" }, { BUTTON_POSITIVE, "25", null },
				{ R.id.imageViewFacebook, "35", "https://www.facebook.com/storybooks.example" }, { BUTTON_NEGATIVE, "10", null } };
		for (Object[] choice : choices) {
			ShadowDialog.reset();
			// showLikeRateDialogOnResume is static; the pause and resume that follow make the menu
			// show the dialog.
			MainMenu.showLikeRateDialogOnResume();
			menu.pause().resume();
			AlertDialog likeRate = dialog();
			assertEquals(menu.get().getString(R.string.likeRateTitle), shadowOf(likeRate).getTitle());
			int which = (int) choice[0];
			// Dialog button constants are negative and view ids positive, so the sign picks
			// between pressing a button and clicking a view.
			if (which < 0) {
				press(likeRate, which);
			} else {
				likeRate.findViewById(which).performClick();
			}
			assertEquals(choice[1], setting("SHOW_LIKE_RATE_DIALOG_PERIOD"));
			Intent link = next(menu.get());
			// The two buttons start no activity, so next returns null and the expected link is
			// null.
			assertEquals(choice[2], link == null ? null : link.getDataString());
			likeRate.dismiss();
		}
		// After the last choice a resume shows no dialog, so the dialog does not return on its
		// own.
		ShadowDialog.reset();
		menu.pause().resume();
		assertNull(ShadowDialog.getLatestDialog());
	}

	static void press(AlertDialog dialog, int button) {
		// Idling after the click runs what its listener posted, such as a dismissal or a new
		// dialog, before the caller checks.
		dialog.getButton(button).performClick();
		AppHost.idle();
	}

	static AlertDialog dialog() {
		// Null when no dialog was shown since the last reset; the cast expects an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static Intent next(Activity activity) {
		// Each call takes one started intent off the queue, so consecutive calls see consecutive
		// starts, and null once none are left.
		return shadowOf(activity).getNextStartedActivity();
	}

	static String setting(String name) {
		// A new handler on the application context reads the same DB file the activities write.
		return new DatabaseHandlerSettings(RuntimeEnvironment.getApplication()).getSettingByName(name).getSettingValue();
	}

	private static int id(Activity activity, String name) {
		// getIdentifier returns 0 for a name that has no id.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private static ImageView cover(MainMenu menu, int number) {
		return menu.findViewById(id(menu, "imageStoryOverlayer" + number));
	}

	private static void page(MainMenu menu, int page) {
		((ViewPager) menu.findViewById(R.id.menuViewPager)).setCurrentItem(page);
		// Idling lets the page change reach the bullets and covers before the caller checks.
		AppHost.idle();
	}

	private static String drawable(ImageView view) {
		// getResourceEntryName rejects id 0, so a drawable not created from a resource fails the
		// test here.
		return view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
	}
}
