/*
 * Drives the story manager screen in Robolectric against a local Backend that setUp starts fresh
 * for each test and tearDown stops. The screen is reached the way a user reaches it, from the main
 * menu's account icon. Each test seeds the backend (stories, paid packages, prices, promo) and
 * device storage through StoryArchives, then opens the screen. It then taps views and dialog
 * buttons and checks the lists, dialogs, toasts, files and stored settings. Every tap and dialog
 * answer goes through click or answer, which idle the app so the checks that follow see what the
 * action caused. Tests that must act mid-download swap the AsyncTask executor for a list and run
 * it by hand.
 */
package ro.peldetor;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class StoriesManagerTest {
	/**
	 * The server the screen downloads from and reads payments and promos from; each test
	 * configures it before calling open.
	 */
	private Backend backend;
	/**
	 * Kept so a test can recreate the screen mid-download; every call to open replaces it.
	 */
	private ActivityController<StoriesManager> managerController;
	/**
	 * The screen every lookup in view uses; open replaces it, and the recreation test reassigns it
	 * so later lookups hit the new instance.
	 */
	private StoriesManager manager;

	/** Robolectric's WebView shadow, also keeping what postUrl was given. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * The URL and body of the last postUrl call, read by the payment test to check what the
		 * browser screen sends.
		 */
		String url;
		byte[] data;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			this.url = url;
			this.data = data;
		}
	}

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
	public void bulletsSwitchTabsThatListFreeDownloadedAndPaidStories() throws Exception {
		// Package 2 counts as paid for the test account, so its rows in the third tab carry the
		// free mark instead of the buy mark.
		backend.markPaid(AppHost.ACCOUNT, 2);
		StoryArchives.download(1, 0);
		StoryArchives.download(6, 1);
		// A ten-byte file where free story 3 belongs; opening the screen must remove it, while the
		// two full-size archives stay and show as checked.
		File corrupt = StoryArchives.storyFile(3, 0);
		Files.write(corrupt.toPath(), new byte[10]);
		open();
		ViewFlipper flipper = view(R.id.storiesManagerViewFlipper);
		LinearLayout free = view(R.id.storyListTab1);
		assertEquals(0, flipper.getDisplayedChild());
		// Free rows are found by id, where id n is free story n, so id 1 is the second story,
		// downloaded above and checked, and id 3, whose file was removed, is unchecked.
		assertEquals(10, free.getChildCount());
		assertEquals("Povestea 2", text(free.findViewById(1)));
		assertTrue(((CheckedTextView) free.findViewById(1)).isChecked());
		assertFalse(((CheckedTextView) free.findViewById(3)).isChecked());
		assertFalse(corrupt.exists());
		// imageView2 and imageView3 are the bullets for the second and third tabs; the flipper's
		// displayed child follows them.
		click(view(R.id.imageView2));
		assertEquals(1, flipper.getDisplayedChild());
		LinearLayout downloaded = view(R.id.storyListTab2);
		assertEquals("Povestea 2", text(downloaded.getChildAt(0)));
		assertEquals("Povestea 12", text(downloaded.getChildAt(2)));
		// Two downloads give four rows here, with the two story titles at rows 0 and 2.
		assertEquals(4, downloaded.getChildCount());
		click(view(R.id.imageView3));
		assertEquals(2, flipper.getDisplayedChild());
		LinearLayout paid = view(R.id.storyListTab3);
		// Forty-two rows, 14 per package: row 14 heads the second package, row 2 belongs to unpaid
		// package 1 and has the buy mark, and row 16 belongs to paid package 2 and has the free
		// mark.
		assertEquals(3 * 14, paid.getChildCount());
		assertEquals("Pachetul 2 (5 povesti + 1 BONUS)", text(paid.getChildAt(14)));
		assertEquals(R.drawable.stories_list_cb_buy, mark(paid.getChildAt(2)));
		assertEquals(R.drawable.stories_list_cb_free, mark(paid.getChildAt(16)));
		assertTrue(((CheckedTextView) paid.getChildAt(16)).isChecked());
	}

	@Test
	public void yesDownloadsTheStoryWithTheProgressDialog() throws Exception {
		// Only free story 0 is on the server, so tapping row id 0 must fetch it.
		backend.addStory(StoryArchives.fileName(0, 0), 0, StoryArchives.of(0, 0));
		open();
		click(view(R.id.storyListTab1).findViewById(0));
		assertEquals(manager.getString(R.string.downloadStoryConfirm), shadowOf(dialog()).getTitle());
		assertEquals("Povestea 1", text(dialog().findViewById(R.id.textViewDownloadStoryName)));
		// After Yes the latest dialog is the progress dialog titled with the story name; after the
		// idle in answer it is already dismissed and the success toast is shown.
		answer(BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Povestea 1", shadowOf(progress).getMessage().toString());
		assertFalse(progress.isShowing());
		assertEquals(manager.getString(R.string.errorDownloadSuccess), ShadowToast.getTextOfLatestToast());
		// The stored file has exactly the size listed in Constants, which StoryArchives.of pads
		// every archive to.
		assertEquals(Constants.FREE_STORY_SIZES[0], StoryArchives.storyFile(0, 0).length());
		assertTrue(((CheckedTextView) view(R.id.storyListTab1).findViewById(0)).isChecked());
	}

	@Test
	public void failedDownloadsLeaveNoFileAndSayWhy() throws Exception {
		// The server holds paid story 0 of package 1, which this account has not paid, and free
		// story 0, whose next transfer breaks after 100,000 bytes.
		backend.addStory(StoryArchives.fileName(0, 1), 1, StoryArchives.of(0, 1));
		backend.addStory(StoryArchives.fileName(0, 0), 0, StoryArchives.of(0, 0));
		backend.breakNextTransfer(StoryArchives.fileName(0, 0), 100_000);
		// a payed story's cover, when the app takes its package for payed
		StoriesManager.startStoryDownload(0, 1);
		// Opening the screen after startStoryDownload brings up the confirm dialog at once; Yes
		// ends in the not-paid toast and leaves no file.
		open();
		answer(BUTTON_POSITIVE);
		assertEquals("Pachetul 1 nu este platit", ShadowToast.getTextOfLatestToast());
		assertFalse(StoryArchives.storyFile(0, 1).exists());
		// Free story 1 was never added, so its download fails with the HTTP status text; story 0
		// fails as corrupt because its transfer stops short.
		assertEquals("Server returned HTTP 404 Not Found", download(1));
		assertEquals(manager.getString(R.string.errorDownloadFileCorrupt), download(0));
		ConnectivityManager network = (ConnectivityManager) manager.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo connected = network.getActiveNetworkInfo();
		// With no active network the download ends as cancelled; the saved network info is put
		// back for the steps that follow.
		shadowOf(network).setActiveNetworkInfo(null);
		assertEquals(manager.getString(R.string.errorDownloadCancelled), download(0));
		shadowOf(network).setActiveNetworkInfo(connected);
		List<Runnable> queue = new ArrayList<>();
		// From here AsyncTask work is queued instead of run, so the progress dialog is still
		// showing and Back can cancel it before the task starts.
		ShadowPausedAsyncTask.overrideExecutor(queue::add);
		click(view(R.id.storyListTab1).findViewById(0));
		answer(BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		progress.onBackPressed();
		// Running the queued task after the cancel must still end in the cancelled toast and leave
		// no file for story 0 or story 1.
		queue.forEach(Runnable::run);
		AppHost.idle();
		assertEquals(manager.getString(R.string.errorDownloadCancelled), ShadowToast.getTextOfLatestToast());
		assertFalse(StoryArchives.storyFile(0, 0).exists());
		assertFalse(StoryArchives.storyFile(1, 0).exists());

		// the screen is made anew mid-download (a configuration change): the download goes with the old one
		queue.clear();
		click(view(R.id.storyListTab1).findViewById(0));
		answer(BUTTON_POSITIVE);
		progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Recreating the screen dismisses the old progress dialog; the queued task then runs and
		// still reports cancelled with no file kept.
		manager = managerController.recreate().get();
		AppHost.idle();
		assertFalse(progress.isShowing());
		queue.forEach(Runnable::run);
		AppHost.idle();
		assertEquals(manager.getString(R.string.errorDownloadCancelled), ShadowToast.getTextOfLatestToast());
		assertFalse(StoryArchives.storyFile(0, 0).exists());
	}

	@Test
	public void deletesADownloadedStoryAfterTheConfirmDialog() throws Exception {
		// The only downloaded story, so it is row 0 of the second tab.
		File story = StoryArchives.download(2, 0);
		open();
		click(view(R.id.imageView2));
		click(((LinearLayout) view(R.id.storyListTab2)).getChildAt(0));
		assertEquals(manager.getString(R.string.confirmDeleteStoryFile), shadowOf(dialog()).getTitle());
		assertEquals("Povestea 3", shadowOf(dialog()).getMessage().toString());
		// After Yes the file is gone and the list falls back to a single row holding the
		// no-stories text.
		answer(BUTTON_POSITIVE);
		assertFalse(story.exists());
		assertEquals(manager.getString(R.string.errorFileDeleteSuccess), ShadowToast.getTextOfLatestToast());
		LinearLayout downloaded = view(R.id.storyListTab2);
		assertEquals(1, downloaded.getChildCount());
		assertEquals(manager.getString(R.string.noStoriesDownloaded), text(downloaded.getChildAt(0)));
	}

	@Test
	public void paymentPanelShowsThePackageAndItsPromoPrice() throws Exception {
		// Regular card and SMS prices; promo supplies 2.5 and 4, so the panel shows the regular
		// price struck through above the promo one.
		backend.setPaymentAmounts("3.5", "6");
		promo();
		backend.markPaid(AppHost.ACCOUNT, 2);
		backend.addStory(StoryArchives.fileName(6, 1), 2, StoryArchives.of(6, 1));
		open();
		click(view(R.id.imageView3));
		LinearLayout paid = view(R.id.storyListTab3);
		View panel = view(R.id.paymentRelativeLayout);
		// Row 0 of the paid tab opens the payment panel for package 1, whose six stories are
		// listed with a non-breaking space after each number.
		click(paid.getChildAt(0));
		assertEquals(View.VISIBLE, panel.getVisibility());
		LinearLayout stories = view(R.id.packageContentList);
		assertEquals(6, stories.getChildCount());
		assertEquals("6)\u00a0Povestea 11", text(stories.getChildAt(5)));
		TextView oldPrice = view(R.id.priceLine1TextView);
		// Card is selected first: 3.5 struck through with 2.5 below; choosing SMS switches to 6
		// and 4, each shown with two decimals and EUR + TVA.
		assertEquals("3.50 EUR + TVA", oldPrice.getText().toString());
		assertNotEquals(0, oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
		assertEquals("2.50 EUR + TVA", text(view(R.id.priceLine2TextView)));
		click(view(R.id.radioPaymentMethodSms));
		assertEquals("6.00 EUR + TVA", oldPrice.getText().toString());
		assertEquals("4.00 EUR + TVA", text(view(R.id.priceLine2TextView)));
		assertEquals("Reducere!", text(view(R.id.headerLine1TextView)));
		assertEquals("Doar azi", text(view(R.id.headerLine2TextView)));
		// The header background is the promo's red PNG, so one of its pixels reads opaque red.
		Bitmap header = ((BitmapDrawable) ((ImageView) view(R.id.paymentHeaderBg)).getDrawable()).getBitmap();
		assertEquals(0xFFFF0000, header.getPixel(1, 1));
		// The panel closes through its don't-buy image, and, once reopened from row 4, through
		// Back.
		click(view(R.id.paymentDontBuyImageView));
		assertEquals(View.GONE, panel.getVisibility());
		click(paid.getChildAt(4));
		assertEquals(View.VISIBLE, panel.getVisibility());
		manager.onBackPressed();
		assertEquals(View.GONE, panel.getVisibility());
		// Package 2 is paid, so its header row shows the already-paid message instead of the
		// panel; row 16, a story inside it, goes to the download confirm, and the panel stays
		// hidden.
		click(paid.getChildAt(14));
		assertEquals(manager.getString(R.string.packageAlreadyPayed), shadowOf(dialog()).getMessage().toString());
		click(paid.getChildAt(16));
		answer(BUTTON_POSITIVE);
		assertEquals(Constants.PAYED_STORY_SIZES[6], StoryArchives.storyFile(6, 1).length());
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void buyOpensThePaymentGatewayInWebBrowser() throws Exception {
		open();
		click(view(R.id.imageView3));
		LinearLayout paid = view(R.id.storyListTab3);
		click(paid.getChildAt(14));
		assertEquals("Pret pachet:", text(view(R.id.priceLine1TextView)));
		assertEquals("4.00 EUR + TVA", text(view(R.id.priceLine2TextView)));
		// The gateway URL carries d, the Base64 (DEFAULT flags) of the package number and the
		// account; card and SMS differ only in the script name.
		String d = Base64.encodeToString(("pn=2&gan=" + AppHost.ACCOUNT).getBytes(), Base64.DEFAULT);
		click(view(R.id.paymentBuyImageView));
		assertEquals("https://www.storyshop.example/bp/payment_card.php?d=" + d, shadowOf(manager).getNextStartedActivity().getStringExtra("url"));
		click(paid.getChildAt(14));
		click(view(R.id.radioPaymentMethodSms));
		click(view(R.id.paymentBuyImageView));
		assertEquals(View.GONE, view(R.id.paymentRelativeLayout).getVisibility());
		Intent gateway = shadowOf(manager).getNextStartedActivity();
		assertEquals("https://www.storyshop.example/bp/payment_sms.php?d=" + d, gateway.getStringExtra("url"));
		// The browser screen is built from the intent the manager started and must post to that
		// URL a body starting with the device manufacturer and model.
		WebBrowser browser = AppHost.launch(Robolectric.buildActivity(WebBrowser.class, gateway)).get();
		PostingWebView page = Shadow.extract(browser.findViewById(R.id.paymentWebView));
		assertEquals(gateway.getStringExtra("url"), page.url);
		assertTrue(new String(page.data).startsWith("ma=" + Build.MANUFACTURER + "&mo=" + Build.MODEL + "&vs=35&vr="));
		// Back asks first: No keeps the browser open, Yes finishes it.
		browser.onBackPressed();
		assertEquals(browser.getString(R.string.exitPaymentWindowConfirm), shadowOf(dialog()).getTitle());
		answer(BUTTON_NEGATIVE);
		assertFalse(browser.isFinishing());
		browser.onBackPressed();
		answer(BUTTON_POSITIVE);
		assertTrue(browser.isFinishing());
		browser = AppHost.launch(Robolectric.buildActivity(WebBrowser.class, gateway)).get();
		page = Shadow.extract(browser.findViewById(R.id.paymentWebView));
		((WebBrowser.MyJavaCallback) page.getJavascriptInterface("JCB")).finishActivity();
		// The page's JCB JavaScript interface can also finish the screen.
		assertTrue(browser.isFinishing());
		ConnectivityManager network = (ConnectivityManager) manager.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network, Buy shows the connection error and starts no activity.
		shadowOf(network).setActiveNetworkInfo(null);
		click(paid.getChildAt(0));
		click(view(R.id.paymentBuyImageView));
		assertEquals(manager.getString(R.string.errorInternetConnection), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(manager).getNextStartedActivity());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void promoIsReadOnOpeningAndClearedByANullAnswer() throws Exception {
		// The promos folder under the app path on external storage, seeded with a three-byte
		// header.png whose size differs from the server's.
		File promos = new File(Environment.getExternalStorageDirectory() + Constants.APP_PATH + ".promos");
		promos.mkdirs();
		Files.write(new File(promos, "header.png").toPath(), new byte[3]);
		byte[] header = promo();
		open();
		// Promo fields are stored as settings under the upper-cased keys and also kept in
		// Constants.PROMO under the keys the server sent.
		DatabaseHandlerSettings db = new DatabaseHandlerSettings(manager);
		assertEquals("Reducere!", db.getSettingByName("PROMOS_TITLE_LINE_1").getSettingValue());
		assertEquals("4", db.getSettingByName("PROMOS_PRICE_SMS").getSettingValue());
		assertEquals("2.5", Constants.PROMO.get("promos_price_card"));
		// The three-byte file was replaced by the server's image.
		assertEquals(header.length, new File(promos, "header.png").length());
		// an image spoiled on the device: the payment panel opens without it
		Files.write(new File(promos, "header.png").toPath(), new byte[header.length]);
		// A same-length file of zeros still opens the panel, but its header drawable holds no
		// bitmap.
		click(view(R.id.imageView3));
		click(((LinearLayout) view(R.id.storyListTab3)).getChildAt(0));
		assertEquals(View.VISIBLE, view(R.id.paymentRelativeLayout).getVisibility());
		assertNull(((BitmapDrawable) ((ImageView) view(R.id.paymentHeaderBg)).getDrawable()).getBitmap());
		// a stored size that is not a number: the image is fetched again and the server's size stored
		db.replaceSetting(new Settings("PROMOS_HEADER_FILE_SIZE", "20 KB"));
		// Reopening fetches the image again and stores the size the server gave.
		open();
		assertEquals(String.valueOf(header.length), db.getSettingByName("PROMOS_HEADER_FILE_SIZE").getSettingValue());
		assertArrayEquals(header, Files.readAllBytes(new File(promos, "header.png").toPath()));
		// A null promo from the server removes each promo setting checked below and empties the
		// folder.
		backend.setPromo(null);
		open();
		for (String name : new String[] { "KEY", "TITLE_LINE_1", "HEADER_FILE", "PRICE_CARD", "VALID_TO" }) {
			assertNull(name, db.getSettingByName("PROMOS_" + name));
		}
		assertEquals(0, promos.list().length);
	}

	/** Opens the manager from the main menu's account icon. */
	private void open() {
		// A fresh MainMenu each time; the manager is built from the intent the account icon
		// started, so it gets whatever extras the menu passes.
		MainMenu menu = AppHost.launch(MainMenu.class).get();
		menu.findViewById(R.id.imageAccount).performClick();
		managerController = AppHost.launch(Robolectric.buildActivity(StoriesManager.class, shadowOf(menu).getNextStartedActivity()));
		manager = managerController.get();
	}

	/** A promo valid today with a red header image; returns the image. */
	private byte[] promo() throws Exception {
		// A 40x10 solid red image, encoded as PNG so its byte count can be given as the header
		// file size.
		BufferedImage image = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++) {
			for (int y = 0; y < 10; y++) {
				image.setRGB(x, y, 0xFF0000);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		Map<String, String> promo = new HashMap<>();
		promo.put("promos_key", "1");
		promo.put("promos_title_line_1", "Reducere!");
		promo.put("promos_title_line_2", "Doar azi");
		promo.put("promos_header_file", "header.png");
		promo.put("promos_header_file_size", String.valueOf(png.size()));
		promo.put("promos_price_card", "2.5");
		promo.put("promos_price_sms", "4");
		// Valid from yesterday to today, so the promo is active on the day the test runs.
		promo.put("promos_valid_from", LocalDate.now().minusDays(1).toString());
		promo.put("promos_valid_to", LocalDate.now().toString());
		backend.setPromo(promo);
		backend.addPromoImage("header.png", png.toByteArray());
		return png.toByteArray();
	}

	/** Taps a free story, answers Yes; returns the toast, after checking no file is left. */
	private String download(int story) {
		// Used only for failing downloads: the file must be absent whatever the toast says.
		click(view(R.id.storyListTab1).findViewById(story));
		answer(BUTTON_POSITIVE);
		assertFalse(StoryArchives.storyFile(story, 0).exists());
		return ShadowToast.getTextOfLatestToast();
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		// Unchecked cast to the type the caller assigns to; a wrong type fails with
		// ClassCastException at the call site.
		return (T) manager.findViewById(id);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static int mark(View story) {
		// The resource id the check-mark drawable was made from, which tells the free mark from
		// the buy mark.
		return shadowOf(((CheckedTextView) story).getCheckMarkDrawable()).getCreatedFromResId();
	}

	private static void click(View view) {
		// Clicks and then idles, so the checks that follow see the dialogs, toasts and downloads
		// the click caused.
		view.performClick();
		AppHost.idle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void answer(int button) {
		// Clicks a button of the latest dialog, which must be an AlertDialog; with a
		// ProgressDialog on top the cast fails.
		dialog().getButton(button).performClick();
		AppHost.idle();
	}
}
