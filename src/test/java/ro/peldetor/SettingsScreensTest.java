/*
 * Covers the settings screen reached from the menu, the text screen it opens, and the coming-soon
 * screen. setUp starts the backend and grants the account and permissions, so menus launch without
 * the first-start dialog. open taps a view and launches the activity from the intent that tap
 * started.
 */
package ro.peldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
		AppHost.installedAndAllowed();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void settingsSetTheMenuVolumeAndOpenLinksAndTerms() {
		MainMenu menu = AppHost.launch(MainMenu.class).get();
		SettingsActivity settings = open(menu, R.id.imageSettings, SettingsActivity.class);
		SeekBar volume = settings.findViewById(R.id.seekBarMainMenuVolume);
		// The seek bar starts from the stored volume of 75.
		assertEquals(75, volume.getProgress());
		// Moving the bar stores the value at once, updates the title and sets the running menu
		// player's volume: 40 gives 0.111.
		volume.setProgress(40);
		assertEquals("40", MainMenuTest.setting("MAIN_MENU_VOLUME"));
		assertTrue(((TextView) settings.findViewById(R.id.volumeTitleTextView)).getText().toString().endsWith(" - 40%"));
		assertEquals(0.111f, shadowOf(menu.backgroundSound).getLeftVolume(), 0.001f);
		// A second settings screen reads 40 back from the DB.
		assertEquals(40, ((SeekBar) AppHost.launch(SettingsActivity.class).get().findViewById(R.id.seekBarMainMenuVolume)).getProgress());
		volume.setProgress(100);
		assertEquals(1f, shadowOf(menu.backgroundSound).getLeftVolume(), 0.001f);

		int[] links = { R.id.facebookImageView, R.id.facebookTextView, R.id.googlePlayImageView, R.id.googlePlayTextView };
		// The first two views open the web page and the last two the store page.
		for (int i = 0; i < links.length; i++) {
			settings.findViewById(links[i]).performClick();
			assertEquals(i < 2 ? "https://www.facebook.com/storybooks.example" : "market://details?id=ro.peldetor",
					MainMenuTest.next(settings).getDataString());
		}
		settings.findViewById(R.id.termsConditionsButton).performClick();
		// Terms open TextDisplay, passing its title and content as extras.
		Intent terms = MainMenuTest.next(settings);
		assertEquals(TextDisplay.class.getName(), terms.getComponent().getClassName());
		assertEquals(settings.getString(R.string.terms_conditions_title), terms.getStringExtra("textDisplayTitle"));
		assertEquals(settings.getString(R.string.terms_conditions), terms.getStringExtra("textDisplayContent"));
	}

	@Test
	public void textAndComingSoonScreensShowTheirContentAndGoBack() {
		SettingsActivity settings = AppHost.launch(SettingsActivity.class).get();
		TextDisplay text = open(settings, R.id.termsConditionsButton, TextDisplay.class);
		assertEquals(settings.getString(R.string.terms_conditions_title), ((TextView) text.findViewById(R.id.titleTextView)).getText().toString());
		String content = ((TextView) text.findViewById(R.id.contentTextView)).getText().toString();
		// The content is shown with its HTML rendered, so no <p> tag is left in the text.
		assertTrue(content, content.startsWith("Povestile gratuite se descarca fara plata.") && !content.contains("<p>"));
		text.findViewById(R.id.imageViewBack).performClick();
		assertTrue(text.isFinishing());

		Other other = AppHost.launch(Other.class).get();
		ImageView picture = other.findViewById(R.id.imageViewOtherBackground);
		// Robolectric describes a bitmap by where it was loaded from, so the description names
		// drawable/soon.
		assertTrue(shadowOf(((BitmapDrawable) picture.getDrawable()).getBitmap()).getDescription().contains("drawable/soon"));
		other.findViewById(R.id.imageViewBack).performClick();
		assertTrue(other.isFinishing());
	}

	private static <T extends Activity> T open(Activity from, int view, Class<T> screen) {
		from.findViewById(view).performClick();
		// The intent the click started becomes the new activity's intent, so the screen opens with
		// the extras the app passed.
		return AppHost.launch(Robolectric.buildActivity(screen, MainMenuTest.next(from))).get();
	}
}
