/*
 * Exercises the story reader in Robolectric with a fresh backend and one free story already on the
 * device. The reader is opened as the main menu does it: tapping the cover unpacks the archive
 * into the cache folder, then the intent the menu started becomes a Stories screen while the menu
 * is paused and stopped. Tests drive the reader through its icons, page arrows and swipes, and
 * check page indexes, playing players, toasts and the settings database, which carries toggles
 * across openings. Timed behaviour such as voice ends, auto-play turns, animations and the sleep
 * exit is reached by advancing the main looper's virtual clock. Stories.currentPageIndex is
 * static, so it outlives each opening.
 */
package ro.peldetor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;
import fi.harism.curl.CurlView;

/** Free story 0 (id 1, 26 pages), downloaded, opened from its cover on the menu's second page. */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {
	private Backend backend;
	private ActivityController<MainMenu> menuController;
	private MainMenu menu;
	private ActivityController<Stories> storiesController;
	private Stories stories;
	/**
	 * The folder the cover tap unpacks into; voicePlays builds expected paths from it, and leaving
	 * the story must delete it.
	 */
	private final File cache = new File(StoriesManager._cacheFolderPath());

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
		AppHost.installedAndAllowed();
		// Free story 0 is on the device before the menu is built, so its cover opens without a
		// download.
		StoryArchives.download(0, 0);
		menuController = AppHost.launch(MainMenu.class);
		menu = menuController.get();
		((ViewPager) menu.findViewById(R.id.menuViewPager)).setCurrentItem(1);
		// The cover imageStoryOverlayer1 sits on the second page of the menu's pager, selected
		// just above.
		AppHost.idle();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private void tapCover() {
		menu.findViewById(R.id.imageStoryOverlayer1).performClick();
	}

	private Stories open() {
		// Unpacking finishes during this idle, after which the menu has started the reader's
		// intent; the menu is paused and stopped as when it is covered.
		tapCover();
		AppHost.idle();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		menuController.pause().stop();
		storiesController = AppHost.launch(Robolectric.buildActivity(Stories.class, intent));
		return stories = storiesController.get();
	}

	/** The story has finished; the menu comes back to the front. */
	private void backToMenu() {
		// The reader must have closed itself; the controller then tears it down and brings the
		// menu back through restart.
		assertTrue(stories.isFinishing());
		storiesController.pause().stop().destroy();
		menuController.restart().start().resume();
		AppHost.idle();
	}

	private void tap(int id) {
		stories.findViewById(id).performClick();
		AppHost.idle();
	}

	private int visibility(int id) {
		return stories.findViewById(id).getVisibility();
	}

	private String setting(String name) {
		Settings setting = new DatabaseHandlerSettings(menu).getSettingByName(name);
		return setting == null ? null : setting.getSettingValue();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private String string(int id) {
		return menu.getString(id);
	}

	private MediaPlayer player(String field) {
		// Reads the reader's private MediaPlayer field by name, voiceSound or backgroundSound.
		return ReflectionHelpers.getField(stories, field);
	}

	private boolean voicePlays(String file) {
		MediaPlayer voice = player("voiceSound");
		// True only while the voice player is playing the named file from the cache folder.
		return voice.isPlaying()
				&& shadowOf(voice).getDataSource().equals(DataSource.toDataSource(cache + File.separator + file));
	}

	private void advance(long millis) {
		// Runs the main-looper tasks that fall due within the given span of virtual time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void coverUnpacksTheArchiveAndOpensTheStoryAtItsFirstPage() {
		// Set to a stale value first, to show that the cover tap resets it to 0.
		Stories.currentPageIndex = 7;
		tapCover();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// The progress dialog is open while unpacking and gone after the idle; page 25's back
		// image and voice 24 exist because the archive has no voice for its final page.
		AppHost.idle();
		assertFalse(progress.isShowing());
		assertTrue(new File(cache, "b01p25s.jpg").exists() && new File(cache, "b01a24.mp3").exists());
		assertEquals(Stories.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, (int) ReflectionHelpers.getStaticField(Stories.class, "storyId"));
		assertEquals(0, Stories.currentPageIndex);
	}

	@Test
	public void cancellingStopsTheUnpackingAndAnUnreadableArchiveShowsItsError() throws Exception {
		List<Runnable> queue = new ArrayList<>();
		// Background work is queued instead of run, so the dialog can be cancelled before
		// unpacking starts.
		ShadowPausedAsyncTask.overrideExecutor(queue::add);
		tapCover();
		// A stray file in the cache; cancelling must clear it too, leaving the folder empty.
		new File(cache, "b01p00f.jpg").createNewFile();
		ShadowDialog.getLatestDialog().cancel();
		AppHost.idle();
		queue.forEach(Runnable::run);
		AppHost.idle();
		assertEquals(string(R.string.errorStoryLoadCancelled), toast());
		assertEquals(0, cache.list().length);
		assertNull(shadowOf(menu).getNextStartedActivity());

		queue.clear();
		// Zeros of the exact expected length: the archive keeps its size but cannot be read, which
		// brings up the alert instead of opening the reader.
		Files.write(StoryArchives.storyFile(0, 0).toPath(), new byte[(int) Constants.FREE_STORY_SIZES[0]]);
		tapCover();
		queue.forEach(Runnable::run);
		AppHost.idle();
		assertEquals(string(R.string.errorStoryCannotBeRead), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void arrowsAndSwipesTurnThePagesAndTurningPastEitherEndClosesTheStory() {
		open();
		CurlView curl = stories.findViewById(R.id.curl);
		Object right = ReflectionHelpers.getField(curl, "rightPage");
		String front = shadowOf((android.graphics.Bitmap) ReflectionHelpers.getField(right, "front")).getDescription();
		// Page images are the 32 x 40 JPEGs from StoryArchives, scaled into the page bitmap.
		assertTrue(front, front.contains("scaled to 32 x 40"));
		// Top buttons are hidden on the cover and shown from page 1 on.
		assertEquals(View.GONE, visibility(R.id.topButtonsContainer));

		tap(R.id.imageViewForward);
		assertEquals(1, curl.getCurrentIndex());
		assertEquals(View.VISIBLE, visibility(R.id.topButtonsContainer));
		int width = curl.getWidth();
		// A drag from 80% to 20% of the width turns one page forward, as the arrow does.
		curl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width * .8f, 100, 0));
		curl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width * .2f, 100, 0));
		AppHost.idle();
		assertEquals(2, curl.getCurrentIndex());
		assertEquals(2, Stories.currentPageIndex);
		// 24 more taps reach index 26, where the top buttons hide again; one further forward
		// closes the story.
		for (int page = 2; page < 26; page++) {
			tap(R.id.imageViewForward);
		}
		assertEquals(26, curl.getCurrentIndex());
		assertEquals(View.GONE, visibility(R.id.topButtonsContainer));
		assertFalse(stories.isFinishing());
		tap(R.id.imageViewForward);
		backToMenu();

		open();
		// Going backward from the first page also closes the story.
		tap(R.id.imageViewBackward);
		backToMenu();
	}

	@Test
	public void voiceAndMusicFollowTheirIconsAndAreKeptForTheNextOpening() {
		open();
		tap(R.id.imageViewForward);
		// Page 1 speaks b01a00.mp3, so voice file numbers run one behind the page index.
		assertTrue(voicePlays("b01a00.mp3"));
		assertTrue(player("backgroundSound").isPlaying());
		// the voice ends and the next page speaks; the screen comes back with a new music player
		advance(1100);
		tap(R.id.imageViewForward);
		assertTrue(voicePlays("b01a01.mp3"));
		MediaPlayer music = player("backgroundSound");
		// Pausing releases the old music player, which reaches END, and resuming makes a new one,
		// while the voice keeps playing.
		storiesController.pause().resume();
		AppHost.idle();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
		assertTrue(player("backgroundSound").isPlaying());
		assertTrue(voicePlays("b01a01.mp3"));

		// Each On icon switches its sound off, toasts, stops its player and stores false; the next
		// opening reads these settings and shows the Off icons.
		tap(R.id.imageViewMusicOn);
		assertEquals(string(R.string.storiesMusicOff), toast());
		assertFalse(player("backgroundSound").isPlaying());
		tap(R.id.imageViewVoiceOn);
		assertEquals(string(R.string.storiesVoiceOff), toast());
		assertFalse(player("voiceSound").isPlaying());
		assertEquals("false", setting("MUSIC_ON"));
		assertEquals("false", setting("VOICE_ON"));
		tap(R.id.imageViewBackToMenu);
		backToMenu();

		open();
		assertEquals(View.VISIBLE, visibility(R.id.imageViewMusicOff));
		assertEquals(View.VISIBLE, visibility(R.id.imageViewVoiceOff));
		assertFalse(player("backgroundSound").isPlaying());
		tap(R.id.imageViewForward);
		assertFalse(player("voiceSound").isPlaying());
		// Turning voice back on plays the current page's file at once.
		tap(R.id.imageViewVoiceOff);
		assertEquals(string(R.string.storiesVoiceOn), toast());
		assertTrue(voicePlays("b01a00.mp3"));
		tap(R.id.imageViewMusicOff);
		assertEquals(string(R.string.storiesMusicOn), toast());
		assertTrue(player("backgroundSound").isPlaying());
		assertEquals("true", setting("MUSIC_ON"));
		assertEquals("true", setting("VOICE_ON"));
	}

	@Test
	public void autoPlayTurnsThePageWhenTheVoiceEnds() {
		open();
		// Voice is switched off first; turning auto-play on stores VOICE_ON true again.
		tap(R.id.imageViewVoiceOn);
		tap(R.id.imageViewPlayOff);
		assertEquals(string(R.string.storiesPlayOn), toast());
		assertEquals("true", setting("PLAY_ON"));
		assertEquals("true", setting("VOICE_ON"));
		// the cover has no voice: the page turns at once
		assertEquals(1, Stories.currentPageIndex);
		assertTrue(voicePlays("b01a00.mp3"));
		// The page turns between 1400 and 1600 ms after its voice started, and the next voice then
		// starts.
		advance(1400);
		assertEquals(1, Stories.currentPageIndex);
		advance(200);
		assertEquals(2, Stories.currentPageIndex);
		assertTrue(voicePlays("b01a01.mp3"));

		tap(R.id.imageViewPlayOn);
		assertEquals(string(R.string.storiesPlayOff), toast());
		assertEquals("false", setting("PLAY_ON"));
		// With auto-play off, two seconds pass without a turn.
		advance(2000);
		assertEquals(2, Stories.currentPageIndex);
	}

	@Test
	public void sleepModeAutoPlaysToTheEndAndThenClosesTheApp() {
		open();
		tap(R.id.imageViewForward);
		ImageView picture = stories.findViewById(R.id.imageViewSleep);
		// Sleep mode shows its picture and turns auto-play on; tapping the picture ends sleep with
		// a toast.
		tap(R.id.imageViewSleepOff);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertNotNull(picture.getDrawable());
		assertEquals("true", setting("PLAY_ON"));
		tap(R.id.imageViewSleep);
		assertEquals(View.INVISIBLE, picture.getVisibility());
		assertEquals(string(R.string.storiesSleepOff), toast());
		tap(R.id.imageViewSleepOff);
		// Back in sleep mode hides the picture and keeps the reader open.
		stories.onBackPressed();
		AppHost.idle();
		assertEquals(View.INVISIBLE, picture.getVisibility());
		assertFalse(stories.isFinishing());

		while (Stories.currentPageIndex < 25) {
			tap(R.id.imageViewForward);
		}
		// Sleep from page 25 auto-plays to page 26 and toasts the exit notice; about three seconds
		// later both the reader and the menu are finishing.
		tap(R.id.imageViewSleepOff);
		advance(1500);
		assertEquals(26, Stories.currentPageIndex);
		assertEquals(string(R.string.applicationExitInfo), toast());
		assertFalse(stories.isFinishing());
		advance(3000);
		backToMenu();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void topBarSlidesAwayAndBackAndTheChoiceIsStored() {
		open();
		tap(R.id.imageViewForward);
		tap(R.id.imageViewHide);
		// 300 ms lets the slide animation finish before visibility is checked.
		advance(300);
		assertEquals(View.GONE, visibility(R.id.topButtonsContainer));
		assertEquals(View.VISIBLE, visibility(R.id.imageViewShow));
		assertEquals("false", setting("SHOW_TOP_BUTTONS"));
		tap(R.id.imageViewForward);
		assertEquals(View.GONE, visibility(R.id.topButtonsContainer));

		tap(R.id.imageViewShow);
		advance(300);
		assertEquals(View.VISIBLE, visibility(R.id.topButtonsContainer));
		assertEquals(View.VISIBLE, visibility(R.id.imageViewHide));
		assertEquals("true", setting("SHOW_TOP_BUTTONS"));
	}

	@Test
	public void openingsAndExitsAreCountedAndExitClearsTheUnpackedFiles() {
		open();
		// Each opening adds one to STORY_1_DISPLAY_CNT; each exit deletes the cache folder, stores
		// a period of 10 and moves COUNT_STORIES_DISPLAY_LIKE_RATE, which reads 0 after the first
		// exit and 1 after the second.
		assertEquals("1", setting("STORY_1_DISPLAY_CNT"));
		tap(R.id.imageViewBackToMenu);
		assertEquals("10", setting("SHOW_LIKE_RATE_DIALOG_PERIOD"));
		assertEquals("0", setting("COUNT_STORIES_DISPLAY_LIKE_RATE"));
		assertFalse(cache.exists());
		backToMenu();

		open();
		assertEquals("2", setting("STORY_1_DISPLAY_CNT"));
		tap(R.id.imageViewBackToMenu);
		assertEquals("1", setting("COUNT_STORIES_DISPLAY_LIKE_RATE"));
		backToMenu();

		// With the count at 10, the next exit resets it to 0 and the menu shows the like-and-rate
		// dialog.
		new DatabaseHandlerSettings(menu).replaceSetting(new Settings("COUNT_STORIES_DISPLAY_LIKE_RATE", "10"));
		open();
		tap(R.id.imageViewBackToMenu);
		assertEquals("0", setting("COUNT_STORIES_DISPLAY_LIKE_RATE"));
		backToMenu();
		assertEquals(string(R.string.likeRateTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
