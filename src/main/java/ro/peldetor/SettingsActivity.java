/*
 * Runs the settings screen. It has a volume seek bar, links to the Facebook page and the Google
 * Play listing, a terms button, and backgrounds sized to the screen and to the tab view. onCreate
 * reads MAIN_MENU_VOLUME from the settings database (default 75) and applies it to MainMenu and to
 * the seek bar. Every later seek-bar change updates MainMenu, the label and the background sound
 * volume, and saves the value again. The tab background loads only once the window gains focus,
 * because the view's width and height are still zero before layout.
 */
package ro.peldetor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends Activity {
	// settings
	private SeekBar  seekBarMainMenuVolume;     // set main menu background sound volume
	private TextView facebookTextView;          // open facebook page/profile button
	private ImageView facebookImageView;        // open facebook page/profile image
	private TextView googlePlayTextView;        // open google play app page button
	private ImageView googlePlayImageView;      // open google play app page image
	private DatabaseHandlerSettings db;         // save main menu volume level to DB
	private ImageView imageViewTabBg;           // current tab background
	/**
	 * Taken from imageViewTabBg's laid-out size on focus and used as the target size for decoding
	 * the tab background.
	 */
	private int viewFlipperWidth;               // viewFlipper width
	private int viewFlipperHeight;              // viewFlipper height
	
	/**
	 * Display size read in _loadBackgroundImage and used as the target size for the full-screen
	 * background.
	 */
	private int screenHeight;
	private int screenWidth;
	
	// background image
	private ImageView settingsBackgroundImageView;
	
	// terms & conditions
	private Button termsConditionsButton; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must run before any findViewById call, including the ones inside _loadBackgroundImage.
	    setContentView(R.layout.settings_activity);
	    
	    // prevent screen from dimming
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    // load background image
	    this._loadBackgroundImage();
	    
		ImageView imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
		imageViewBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes this screen and returns to the one that started it.
				finish();
			}
		});
	    
		seekBarMainMenuVolume = (SeekBar) findViewById(R.id.seekBarMainMenuVolume);
		db                    = new DatabaseHandlerSettings(this.getApplicationContext());
		
		Settings main_menu_volume_setting = db.getSettingByName("MAIN_MENU_VOLUME");
		// Default used when no MAIN_MENU_VOLUME row exists. A stored value is parsed as a byte, so
		// it has to lie within -128..127.
		byte     main_menu_volume         = 75;
		if(main_menu_volume_setting != null){
			main_menu_volume = Byte.parseByte(main_menu_volume_setting.getSettingValue());
		}
		MainMenu.changeMainMenuVolume(main_menu_volume);
		// The change listener is attached only after this call, so setting the starting position
		// neither fires onProgressChanged nor rewrites the stored value.
		seekBarMainMenuVolume.setProgress(main_menu_volume);
		
		TextView volumeTitleTextView = (TextView) findViewById(R.id.volumeTitleTextView);
		volumeTitleTextView.setText(this.getResources().getString(R.string.main_sound_volume_label) + " - " + main_menu_volume + "%");
		
		// add listener to seek bar change
		seekBarMainMenuVolume.setOnSeekBarChangeListener(
		    new SeekBar.OnSeekBarChangeListener() {
		        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		        	
		        	// The progress is narrowed to a byte, matching how onCreate passes the stored
		        	// value.
		        	MainMenu.changeMainMenuVolume((byte)progress);
		        	
		        	TextView volumeTitleTextView = (TextView) findViewById(R.id.volumeTitleTextView);
		    		volumeTitleTextView.setText(getResources().getString(R.string.main_sound_volume_label) + " - " + progress + "%");
		        	
		    		MainMenu mainMenuInstance = MainMenu.getInstance();
		    		// Logarithmic curve: progress 0 gives 1 - 1 = 0 (silent), 50 gives about 1 -
		    		// 0.849 = 0.151, 90 gives 1 - 0.5 = 0.5, 99 and 100 give 1.0.
		    		float log1=(float)(Math.log(Math.max(1, 100-progress))/Math.log(100));
		    		mainMenuInstance.backgroundSound.setVolume(1-log1,1-log1);
		    		
		    		// Every change stores the progress as text, so a drag writes once per step.
		    		// onCreate reads this value back the next time the screen opens.
		    		DatabaseHandlerSettings db = new DatabaseHandlerSettings(getApplicationContext());
		    		db.replaceSetting(new Settings("MAIN_MENU_VOLUME", Integer.toString(progress)));
		        }

		        public void onStartTrackingTouch(SeekBar seekBar) {
		            // nothing to do!
		        }

		        public void onStopTrackingTouch(SeekBar seekBar) {
		        	// nothing to do!
		        }
		    }
		);
		
		facebookImageView = (ImageView) findViewById(R.id.facebookImageView);
		facebookImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// initialize
				Intent appLinkToFacebook = null;
			    try {
			        // get the Facebook app if possible
			        getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
			        appLinkToFacebook = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + getResources().getString(R.string.facebookId)));
			    } catch(Exception e) {
			        // no Facebook app, revert to browser
			    	appLinkToFacebook = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + getResources().getString(R.string.facebookUsername)));
			    }
				
				// setFlags replaces any existing flags, then CLEAR_TOP is added on top of
				// NEW_TASK.
				appLinkToFacebook.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appLinkToFacebook.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(appLinkToFacebook);
			}
		});
		
		// facebook TextView click
		facebookTextView = (TextView) findViewById(R.id.facebookTextView);
		// Same behaviour as the Facebook image, so either view opens the same page.
		facebookTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// initialize
				Intent appLinkToFacebook = null;
			    try {
			        // get the Facebook app if possible
			        getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
			        appLinkToFacebook = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + getResources().getString(R.string.facebookId)));
			    } catch(Exception e) {
			        // no Facebook app, revert to browser
			    	appLinkToFacebook = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + getResources().getString(R.string.facebookUsername)));
			    }
				
				appLinkToFacebook.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appLinkToFacebook.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(appLinkToFacebook);
			}
		});
		
		googlePlayImageView = (ImageView) findViewById(R.id.googlePlayImageView);
		googlePlayImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Links to this app's own listing by package name. When no installed app can
					// open the market link, the catch shows a toast instead.
					Intent appLinkToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
					appLinkToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					appLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
					startActivity(appLinkToMarket);
				} catch(ActivityNotFoundException e) {
					Toast.makeText(SettingsActivity.this, "Nu am gasit aplicatia Google Play", Toast.LENGTH_LONG).show();
				}
			}    	
		});
		
		googlePlayTextView = (TextView) findViewById(R.id.googlePlayTextView);
		googlePlayTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent appLinkToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
					appLinkToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					appLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
					startActivity(appLinkToMarket);
				} catch(ActivityNotFoundException e) {
					Toast.makeText(SettingsActivity.this, "Nu am gasit aplicatia Google Play", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// terms & condiotions button click method
		termsConditionsButton = (Button) findViewById(R.id.termsConditionsButton);
		termsConditionsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// TextDisplay reads these two extras, and shows the content string as HTML.
				Intent intent = new Intent(SettingsActivity.this, TextDisplay.class);
				
				// save data to TextDisplay activity
				intent.putExtra("textDisplayTitle", getResources().getString(R.string.terms_conditions_title));
				intent.putExtra("textDisplayContent", getResources().getString(R.string.terms_conditions));
				
				// start activity
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Asks BitmapLoader for the background drawable at the screen's pixel size, so the image is
	 * decoded for this display.
	 */
	private void _loadBackgroundImage(){
		// get Settings (background) view
		settingsBackgroundImageView = (ImageView) findViewById(R.id.settingsBackgroundImageView);
		
		// get screen dimensions
		Display display = getWindowManager().getDefaultDisplay();
		this.screenWidth = display.getWidth();
		this.screenHeight = display.getHeight();
		
		// set background image
		settingsBackgroundImageView.setImageBitmap(
	          BitmapLoader.loadBitmap(getResources(), R.drawable.background, this.screenWidth, this.screenHeight));
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs each time the window regains focus, so the tab image is decoded again with the
		// current view size.
		if(hasFocus){
			// get imageViewTabBg layout
			imageViewTabBg = (ImageView) findViewById(R.id.imageViewTabBg);
			
			// get dimensions for imageViewTabBg
			viewFlipperWidth  = imageViewTabBg.getWidth();
			viewFlipperHeight = imageViewTabBg.getHeight();
			
			this._loadTabBackgroundImage();
		}
	}
	
	/**
	 * Depends on onWindowFocusChanged having set imageViewTabBg and both size fields first.
	 */
	private void _loadTabBackgroundImage(){
		// set background image
		imageViewTabBg.setImageBitmap(
		  BitmapLoader.loadBitmap(getResources(), R.drawable.tab_settings_bg, viewFlipperWidth, viewFlipperHeight));
	}
}
