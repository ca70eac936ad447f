/*
 * Runs the main menu of a story app. It plays looping background music, shows an eight-page
 * swipeable pager of story tiles, and turns each tile into a download, buy or open button based on
 * files on external storage and the list of paid packages. On Android 6 and later it asks for
 * account and storage permissions before fetching server data. It also shows an update prompt on
 * every fifth creation while a newer version code is stored in settings. Tapping a downloaded
 * story unzips it on a background AsyncTask into the cache folder behind a progress dialog, then
 * opens the story reader. Static flags let other screens make this activity exit or show a
 * like/rate dialog on its next resume.
 */
package ro.peldetor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.unzip.UnzipUtil;

public class MainMenu extends Activity 
{
	private ImageView mainBackgroundImageView;
	private RelativeLayout exitRelativeLayout;
	private ImageView exitImageView1, exitImageView2, exitImageView3, exitImageView4;
	/**
	 * Set in onCreate and cleared in _exitApplication, so getInstance returns null before the
	 * first creation and after the menu has exited.
	 */
	private static MainMenu instance;
	/**
	 * One-shot flag raised by finishOnResume(). The next onResume clears it and exits instead of
	 * refreshing the menu.
	 */
	private static boolean finishOnResume = false;
	/**
	 * Set just before starting the app's own screens so that onPause and onStop leave the music
	 * playing. onResume resets it to false.
	 */
	protected static boolean keepMusicOn = false;
	private CustomPagerAdapter adapter;
	private ViewPager myPager;
	private  ImageView imageViewMenuPage1, imageViewMenuPage2, imageViewMenuPage3,
			imageViewMenuPage4,imageViewMenuPage5, imageViewMenuPage6, imageViewMenuPage7, imageViewMenuPage8;
	/**
	 * One slot per story tile. Free stories take the first slots by story number, and paid stories
	 * follow, offset by the count of free story filenames. A slot stays null until the pager page
	 * holding that tile is inflated.
	 */
	private ImageView []imageStoryOverLayer = new ImageView[23];
	private ImageView imageStorySoon;
	private int screenWidth, screenHeight;
	private AccountData accountData; 
	protected ProgressDialog mProgressDialog;
	protected Decompress decompressStoryFile;
	private DatabaseHandlerSettings db;
	/**
	 * Stops _loadStoryFiles from starting a second unzip while one is running. It is cleared in
	 * onPostExecute or onCancelled.
	 */
	protected boolean _storyLoadingStarted = false;
	/**
	 * Static, so changeMainMenuVolume can update it from another screen. It is read only when the
	 * player is created in onCreate.
	 */
	private static Byte mainMenuVolume;
	/**
	 * One-shot flag raised by showLikeRateDialogOnResume() and consumed by the next onResume.
	 */
	private static boolean showLikeRateDialogOnResume = false;
	/**
	 * Request code passed to requestPermissions and received again in onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSIONS = 110;
	protected MediaPlayer backgroundSound;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        instance = this;
        accountData = new AccountData();
        
        //master permissions (for Android 6.0)
        if(Build.VERSION.SDK_INT > 22 && !isAllPermissionAllowed()){
			// This branch runs on API 23 and later when either permission is missing. Server data
			// is then fetched only after both are granted in onRequestPermissionsResult; otherwise
			// the else branch fetches it right away.
			final AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(this);
			permissionDialogBuilder.setTitle(getString(R.string.important)).setMessage(getString(R.string.acceptPermissionsV6)).setCancelable(false)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					requestAllPermissions();
				}
			}).setNeutralButton(getString(R.string.details), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Opens the details page and then shows a fresh dialog from the same builder,
					// because tapping a dialog button dismisses the current one.
					String permissionDetailsUrl = getString(R.string.permissionDetails);
					final Intent infoMsgIntent = new Intent(android.content.Intent.ACTION_VIEW);
					infoMsgIntent.setData(Uri.parse(permissionDetailsUrl));
					startActivity(infoMsgIntent);
					permissionDialogBuilder.show();
				}
			});
			final AlertDialog permissionAlertDialog = permissionDialogBuilder.create();
				permissionAlertDialog.show();
				// The OK button is fetched after show(), because getButton returns it only once
				// the dialog exists. It starts disabled and a background thread enables it after
				// three seconds.
				final Button permissionDialogOkButton = permissionAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				permissionDialogOkButton.setEnabled(false);
				Thread countdown = new Thread() {
					public void run() {
					try{
						sleep(3000);
						// Views may only be changed on the UI thread, so the enable is posted back
						// with runOnUiThread.
						runOnUiThread(new Runnable() {
							public void run() {
								permissionDialogOkButton.setEnabled(true);
							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			countdown.start();
		} else {
			//load static information from server
			_retreiveServerData();
		}
        
        // The pager has not inflated any page yet, so every slot is still null and this call
        // changes nothing. Tiles get their state when instantiateItem runs.
        _refreshStoryOverlayers();
        
        // Must run before _loadExitDialogActions and _showNewVersionMessage, which size their
        // buttons and dialogs from the screenWidth and screenHeight stored here.
        _loadBackgroundImage();
        
        _loadExitDialogActions();
        
        //load settings
        db = new DatabaseHandlerSettings(getApplicationContext()); 
        
        // Volume comes from the MAIN_MENU_VOLUME setting, which is written with 75 when absent.
        // The stored text must parse as a byte (-128 to 127), or parseByte throws.
        if(backgroundSound == null){
        	//main menu volume
        	Settings mainMenuVolumeSetting = db.getSettingByName("MAIN_MENU_VOLUME");
    		if(mainMenuVolumeSetting != null){
    			mainMenuVolume = Byte.parseByte(mainMenuVolumeSetting.getSettingValue());
    		} else {
    			mainMenuVolume = 75;
    			db.replaceSetting(new Settings("MAIN_MENU_VOLUME", mainMenuVolume.toString()));
    		}
    		
    		backgroundSound = MediaPlayer.create(this, R.raw.main_background_sound);
    		// Maps the 0-100 setting onto a logarithmic gain so low settings stay quiet: 0 gives
    		// 0, 50 gives about 0.15, 75 gives about 0.30, 90 gives 0.5, 99 and 100 give 1.
    		float volume = (float)(1 - (Math.log(Math.max(1, 100 - mainMenuVolume)) / Math.log(100)));
        	backgroundSound.setVolume(volume, volume);
    		backgroundSound.setLooping(true);
    		backgroundSound.start();
        }
        
		ImageView imageAccount = (ImageView) findViewById(R.id.imageAccount);
        imageAccount.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View view) { 
				// keepMusicOn stops onPause and onStop from halting the music while the stories
				// manager is in front.
				keepMusicOn = true;
				Intent intent = new Intent(MainMenu.this, StoriesManager.class);
				// The start tab is chosen through a static setter on StoriesManager before the
				// activity starts.
				StoriesManager.setStartTab(0);
				startActivity(intent);
			}
		});
        
        ImageView imageSettings = (ImageView) findViewById(R.id.imageSettings);
        imageSettings.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View view) {
				keepMusicOn = true;
				Intent intent = new Intent(MainMenu.this, SettingsActivity.class);
				startActivity(intent);
			}
		});
		
		//pager
		imageViewMenuPage1 = (ImageView) findViewById(R.id.imageViewMenuPage1);
		imageViewMenuPage2 = (ImageView) findViewById(R.id.imageViewMenuPage2);
		imageViewMenuPage3 = (ImageView) findViewById(R.id.imageViewMenuPage3);
		imageViewMenuPage4 = (ImageView) findViewById(R.id.imageViewMenuPage4);
		imageViewMenuPage5 = (ImageView) findViewById(R.id.imageViewMenuPage5);
		imageViewMenuPage6 = (ImageView) findViewById(R.id.imageViewMenuPage6);
		imageViewMenuPage7 = (ImageView) findViewById(R.id.imageViewMenuPage7);
		imageViewMenuPage8 = (ImageView) findViewById(R.id.imageViewMenuPage8);
        // The adapter inflates page layouts lazily and wires the story tiles as each page appears.
        // The listener keeps the eight bullet images in step with the visible page.
        adapter = new CustomPagerAdapter();    
        myPager = (ViewPager) findViewById(R.id.menuViewPager);
        myPager.setAdapter(adapter);
        myPager.setCurrentItem(0);
        myPager.setOnPageChangeListener(new CustomPageChangeListener());
        
        //check available updates        
        _showNewVersionMessage();
    }
	
	/**
	 * True only when both GET_ACCOUNTS and WRITE_EXTERNAL_STORAGE are granted. If either one is
	 * missing, onCreate shows the permission dialog.
	 */
	private boolean isAllPermissionAllowed() {
		int getAccountPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.GET_ACCOUNTS);
		int writeExternalStoragePermission = ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (getAccountPermission == PackageManager.PERMISSION_GRANTED
				&& writeExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
			// already allowed
			return true;
		}
		// need to call requestAllpermission
		return false;
	}

	/**
	 * Asks for both permissions in one system prompt. The answer arrives in
	 * onRequestPermissionsResult with REQUEST_PERMISSIONS as its code.
	 */
	private void requestAllPermissions() {
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE },
				REQUEST_PERMISSIONS);
	}

	/**
	 * Counts granted entries and accepts only when every result is a grant; an empty result array
	 * also counts as accepted, since 0 equals 0. Accepting shows a green toast and loads server
	 * data. Any denial shows a non-cancelable dialog whose only button exits the app. The request
	 * code is not checked.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		int grantedPermissions = 0;
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				grantedPermissions++;
			}
		}
		if (grantResults.length == grantedPermissions) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast toast = Toast.makeText(MainMenu.this, getString(R.string.acceptPermissionsV6Accepted), Toast.LENGTH_LONG);
					// Reaches into the toast's default layout for its message TextView so the text
					// can be recoloured.
					TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
					v.setTextColor(getResources().getColor(R.color.green));
					  toast.show();
				}
			});
			_retreiveServerData();
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(MainMenu.this);
					permissionDialogBuilder.setTitle(getString(R.string.acceptPermissionsV6DeniedTitle)).setMessage(getString(R.string.acceptPermissionsV6DeniedDesc))
					.setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							_exitApplication();
						}
					});
					AlertDialog permissionAlertDialog = permissionDialogBuilder.create();
					permissionAlertDialog.show();
				}
			});
		}
	}
	
	/**
	 * Starts three AccountData calls with the application context: paid packages, server settings
	 * and the check for a newer version.
	 */
	private void _retreiveServerData(){
		//send and retreive payed packages details from the server
        accountData.getPayedPackages(getApplicationContext());
        
        //get settings from server
        accountData.getServerSettings(getApplicationContext());
        
        //check for new version
        accountData.checkNewVersion(getApplicationContext());
	}

	/**
	 * Shows the update dialog when the stored LATEST_APP_VERSION exceeds this build's versionCode,
	 * but only when the display counter is a multiple of five; the counter is then incremented.
	 * Trace: a missing counter reads as 0, so the dialog shows and 1 is stored. Counters 1 to 4
	 * stay silent, and 5 shows the dialog again. Once the app is current the counter is reset to
	 * 0. Any exception, such as a non-numeric setting, silently skips the whole step.
	 */
	private void _showNewVersionMessage(){
		try{
			Settings latestAppVersionSetting = db.getSettingByName("LATEST_APP_VERSION");
			Settings latestAppVersionTextSetting = db.getSettingByName("LATEST_APP_VERSION_TEXT");
			
			if(latestAppVersionSetting != null && latestAppVersionTextSetting != null){
				Integer latestAppVersionFromServer = Integer.parseInt(latestAppVersionSetting.getSettingValue());
			    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			    Integer appVersion = pInfo.versionCode;
				if(latestAppVersionFromServer > appVersion){
					int latestAppVersionDisplayCnt = 0;
					Settings latestAppVersionDisplayCntSetting = db.getSettingByName("LATEST_APP_VERSION_DISPLAY_CNT");
					if(latestAppVersionDisplayCntSetting != null){
						latestAppVersionDisplayCnt = Integer.parseInt(latestAppVersionDisplayCntSetting.getSettingValue());
					}
					if(latestAppVersionDisplayCnt % 5 == 0){
						AlertDialog.Builder  builder = new AlertDialog.Builder(this); 
						builder.setTitle(getResources().getString(R.string.updateAvailable));
						// The server-provided text is rendered as HTML.
						builder.setMessage(Html.fromHtml(latestAppVersionTextSetting.getSettingValue()));
						builder.setPositiveButton(R.string.updateApp, new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) {
								openGooglePlayApp();
							}
						});
						builder.setNegativeButton(R.string.closeDialog, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) { 
								dialog.dismiss();
							}
						});
						AlertDialog alert = builder.create(); 
						alert.show();
						//format modal for phones
						if(alert.getWindow().getAttributes().width == LayoutParams.WRAP_CONTENT && !getResources().getBoolean(R.bool.isTablet)){
							// Phones only: a dialog still at WRAP_CONTENT width is widened to 75%
							// of screenWidth, so a 1080-pixel-wide screen gives 810 pixels.
							alert.getWindow().setLayout((int) (screenWidth * .75F), LayoutParams.WRAP_CONTENT);
						}
					}
					db.replaceSetting(new Settings("LATEST_APP_VERSION_DISPLAY_CNT", String.valueOf(++latestAppVersionDisplayCnt)));
				} else {
					db.replaceSetting(new Settings("LATEST_APP_VERSION_DISPLAY_CNT", String.valueOf(0)));
				}
			}
		} catch (Exception e){
		}
	}

	/**
	 * Supplies eight fixed pages. Each call inflates the layout for its position, adds it to the
	 * pager at child index 0, and then looks up that page's story tiles to set their state and
	 * click handling.
	 */
	public class CustomPagerAdapter extends PagerAdapter
	{
		private LayoutInflater inflater;
		public int getCount() {
			return 8;
		}
		
		/**
		 * The tile lookups go through myPager rather than the new view, which works because the
		 * view was just added to the pager. Page 1 holds free slots 2 to 4, and page 2 holds free
		 * slots 0 and 1 plus paid story 0. Pages 3 to 7 hold three paid stories each (1 to 15).
		 * Page 8 holds paid stories 16 and 17 plus the coming-soon image.
		 */
		public Object instantiateItem(View collection, int position) 
		{
			inflater =(LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int resId = 0;
			switch (position) {
			case 0:
				resId = R.layout.main_menu_1;
				break;
			case 1:
				resId = R.layout.main_menu_2;
				break;
			case 2:
				resId = R.layout.main_menu_3;
				break;
			case 3:
				resId = R.layout.main_menu_4;
				break;
			case 4:
				resId = R.layout.main_menu_5;
				break;
			case 5:
				resId = R.layout.main_menu_6;
				break;
			case 6:
				resId = R.layout.main_menu_7;
				break;
			case 7:
				resId = R.layout.main_menu_8;
				break;
			}
			View view = inflater.inflate(resId, null);
			((ViewPager) collection).addView(view,0);
			
			if(resId == R.layout.main_menu_1) {
				imageStoryOverLayer[4] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer5);  
				_setStoryOverlayer(4, Constants.STORY_TYPE_FREE);
				
				imageStoryOverLayer[3] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer4);
				_setStoryOverlayer(3, Constants.STORY_TYPE_FREE);
				
				imageStoryOverLayer[2] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer3);
				_setStoryOverlayer(2, Constants.STORY_TYPE_FREE);
			} else if(resId == R.layout.main_menu_2) {
				imageStoryOverLayer[1] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer2);
				_setStoryOverlayer(1, Constants.STORY_TYPE_FREE);
				
				imageStoryOverLayer[0] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer1);
				_setStoryOverlayer(0, Constants.STORY_TYPE_FREE);
				
				//payed
				imageStoryOverLayer[5] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer6);
				// Slot 5 is filled for paid story 0. _setStoryOverlayer computes a paid slot as
				// story number plus the number of free story filenames, so the two agree when that
				// list has five entries.
				_setStoryOverlayer(0, Constants.STORY_TYPE_PAYED);
			} else if(resId == R.layout.main_menu_3) {
				//payed
				imageStoryOverLayer[6] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer7);
				_setStoryOverlayer(1, Constants.STORY_TYPE_PAYED);
				
				imageStoryOverLayer[7] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer8);
				_setStoryOverlayer(2, Constants.STORY_TYPE_PAYED);
				
				imageStoryOverLayer[8] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer9);
				_setStoryOverlayer(3, Constants.STORY_TYPE_PAYED);
			} else if(resId == R.layout.main_menu_4) {
				//payed
				imageStoryOverLayer[9] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer10);
				_setStoryOverlayer(4, Constants.STORY_TYPE_PAYED);
				
				imageStoryOverLayer[10] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer11);
				_setStoryOverlayer(5, Constants.STORY_TYPE_PAYED);
				
				imageStoryOverLayer[11] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer12);
				_setStoryOverlayer(6, Constants.STORY_TYPE_PAYED);
				
			} else if(resId == R.layout.main_menu_5) {
				//payed 
				imageStoryOverLayer[12] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer13);
				_setStoryOverlayer(7, Constants.STORY_TYPE_PAYED);
				
				imageStoryOverLayer[13] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer14);
				_setStoryOverlayer(8, Constants.STORY_TYPE_PAYED);
				
				imageStoryOverLayer[14] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer15);
				_setStoryOverlayer(9, Constants.STORY_TYPE_PAYED);
			} else if(resId == R.layout.main_menu_6) {
				imageStoryOverLayer[15] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer16);
				_setStoryOverlayer(10, Constants.STORY_TYPE_PAYED);
				
				imageStoryOverLayer[16] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer17);
				_setStoryOverlayer(11, Constants.STORY_TYPE_PAYED);
				
				imageStoryOverLayer[17] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer18);
				_setStoryOverlayer(12, Constants.STORY_TYPE_PAYED);
				
			} else if(resId == R.layout.main_menu_7) {
				imageStoryOverLayer[18] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer19);
				_setStoryOverlayer(13, Constants.STORY_TYPE_PAYED);
				
				imageStoryOverLayer[19] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer20);
				_setStoryOverlayer(14, Constants.STORY_TYPE_PAYED);
				
				imageStoryOverLayer[20] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer21);
				_setStoryOverlayer(15, Constants.STORY_TYPE_PAYED);
				
			} else if(resId == R.layout.main_menu_8) {  			
				//payed
				imageStoryOverLayer[21] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer22);
				_setStoryOverlayer(16, Constants.STORY_TYPE_PAYED);
				
				imageStoryOverLayer[22] = (ImageView)myPager.findViewById(R.id.imageStoryOverlayer23);
				_setStoryOverlayer(17, Constants.STORY_TYPE_PAYED);
				
				//coming soon image 
				imageStorySoon = (ImageView)myPager.findViewById(R.id.imageStorySoon);
				// The coming-soon image on the last page opens the Other screen with the music
				// kept on.
				imageStorySoon.setOnClickListener(new View.OnClickListener() {	
					public void onClick(View v) {
						keepMusicOn = true;
						Intent intent = new Intent(MainMenu.this, Other.class);
						startActivity(intent);
					}
				});								
			}
			   
			return view;
       }
         
	   /**
	    * Removes the page view from the pager. The references in imageStoryOverLayer are replaced
	    * when the page is inflated again.
	    */
	   public void destroyItem(View container, int position, Object object) 
	   { 
		   ((ViewPager) container).removeView((View) object); 
	   }
	   
	   /**
	    * Each page is its own key, since instantiateItem returns the view itself.
	    */
	   public boolean isViewFromObject(View view, Object object) 
	   {
		   return view==((View)object);
	   }
	   
		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		/**
		 * Returning null means the adapter saves no state, and restoreState is likewise empty, so
		 * pages are rebuilt from scratch.
		 */
		@Override
		public Parcelable saveState() {

			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}
	
	/**
	 * Turns every bullet off and then turns on the one for the selected page. A position outside 0
	 * to 7 leaves all eight off.
	 */
	private class CustomPageChangeListener extends ViewPager.SimpleOnPageChangeListener
	{
	   public void onPageSelected(int position) 
	   {
		 imageViewMenuPage1.setImageResource(R.drawable.bullet_off);
		 imageViewMenuPage2.setImageResource(R.drawable.bullet_off);
		 imageViewMenuPage3.setImageResource(R.drawable.bullet_off);
		 imageViewMenuPage4.setImageResource(R.drawable.bullet_off);
		 imageViewMenuPage5.setImageResource(R.drawable.bullet_off);
		 imageViewMenuPage6.setImageResource(R.drawable.bullet_off);
		 imageViewMenuPage7.setImageResource(R.drawable.bullet_off);
		 imageViewMenuPage8.setImageResource(R.drawable.bullet_off);
		
		 switch (position) {
		 case 0:
			 imageViewMenuPage1.setImageResource(R.drawable.bullet_on);
			 break;
		 case 1:
			 imageViewMenuPage2.setImageResource(R.drawable.bullet_on);
			 break;
		 case 2:
			 imageViewMenuPage3.setImageResource(R.drawable.bullet_on);
			 break;
		 case 3:
			 imageViewMenuPage4.setImageResource(R.drawable.bullet_on);
			 break;	
		 case 4:
			 imageViewMenuPage5.setImageResource(R.drawable.bullet_on);
			 break;	
		 case 5:
			 imageViewMenuPage6.setImageResource(R.drawable.bullet_on);
			 break;
		 case 6:
			 imageViewMenuPage7.setImageResource(R.drawable.bullet_on);
			 break;
		 case 7:
			 imageViewMenuPage8.setImageResource(R.drawable.bullet_on);
			 break;
		 }
	   }
	}
	
	/**
	 * Returns the menu set in onCreate, or null before the first onCreate and after
	 * _exitApplication.
	 */
	public static MainMenu getInstance(){
        return instance;
    }
	
	/**
	 * Stores the display size in screenWidth and screenHeight, which later sizing code depends on.
	 * It then decodes the background at that size through BitmapLoader.
	 */
	private void _loadBackgroundImage(){
		mainBackgroundImageView = (ImageView) findViewById(R.id.mainBackgroundImageView);
        Display display = getWindowManager().getDefaultDisplay();  
        screenWidth = display.getWidth();  
        screenHeight = display.getHeight();
        mainBackgroundImageView.setImageBitmap(BitmapLoader.loadBitmap(getResources(), R.drawable.background, screenWidth, screenHeight));        	
	}

	private void _loadExitDialogActions(){
		
        // Buttons are 13.75% of the screen height tall and about 5.09 times as wide as they are
        // tall. With a 1000-pixel height, the height rounds 137.5 to 138 and the width is
        // round(137.5 / 0.196428) = 700.
        int buttonWidth = (int)Math.round(screenHeight * 0.1375 / 0.196428);
        int buttonHeight = (int)Math.round(screenHeight * 0.1375);
        
        exitRelativeLayout = (RelativeLayout) findViewById(R.id.exitRelativeLayout);
        exitRelativeLayout.setClickable(false);
        exitRelativeLayout.setOnClickListener(null);
 		
        exitImageView1 = (ImageView) findViewById(R.id.exitImageView1);
        // The size is written into the view's existing layout params, and the bitmap is decoded at
        // that same size.
        exitImageView1.getLayoutParams().width = buttonWidth;
        exitImageView1.getLayoutParams().height = buttonHeight;
        exitImageView1.setImageBitmap(BitmapLoader.loadBitmap(getResources(), R.drawable.but_iesire_facebook, buttonWidth, buttonHeight));        	
 		exitImageView1.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				openFacebookApp();
 			}
 		 });
 		
 		exitImageView2 = (ImageView) findViewById(R.id.exitImageView2);
 		exitImageView2.getLayoutParams().width = buttonWidth;
 		exitImageView2.getLayoutParams().height = buttonHeight;
 		exitImageView2.setImageBitmap(BitmapLoader.loadBitmap(getResources(), R.drawable.but_iesire_google, buttonWidth, buttonHeight));        	
 		exitImageView2.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				 openGooglePlayApp();
 			}
 		 });
 		
 		 exitImageView3 = (ImageView) findViewById(R.id.exitImageView3);
 		 exitImageView3.getLayoutParams().width = buttonWidth;
 		 exitImageView3.getLayoutParams().height = buttonHeight;
 		exitImageView3.setImageBitmap(BitmapLoader.loadBitmap(getResources(), R.drawable.but_iesire_inapoi, buttonWidth, buttonHeight));        	
 		// Hides the overlay so the menu can be used again. The next back press shows it anew.
 		exitImageView3.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				exitRelativeLayout.setVisibility(View.GONE);
 			}
 		 });
 		
 		exitImageView4 = (ImageView) findViewById(R.id.exitImageView4);
 		exitImageView4.getLayoutParams().width = buttonWidth;
 		exitImageView4.getLayoutParams().height = buttonHeight;
 		exitImageView4.setImageBitmap(BitmapLoader.loadBitmap(getResources(), R.drawable.but_iesire_iesi, buttonWidth, buttonHeight));        	
 		exitImageView4.setOnClickListener(new View.OnClickListener() {
 			public void onClick(View v) {
 				_exitApplication();
 			}
 		 });
	}
	
	/**
	 * Two-step exit: the first back press shows the exit overlay, and a press while it is visible
	 * exits through _exitApplication.
	 */
	@Override
	public void onBackPressed(){   		
		if(exitRelativeLayout.getVisibility() == View.VISIBLE){
 			_exitApplication();
 		} else {
 			exitRelativeLayout.setVisibility(View.VISIBLE);
 		}
   	}
	
	/**
	 * getPackageInfo throws when the Facebook app is not installed, and the catch then switches to
	 * the web page URL. Either way the intent starts in a new task.
	 */
	private void openFacebookApp(){
		Intent appLinkToFacebook;
		try{
			getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
			appLinkToFacebook = new Intent(Intent.ACTION_VIEW,
	                Uri.parse("fb://page/" + getResources().getString(R.string.facebookId)));
		}catch (Exception e){
			appLinkToFacebook = new Intent(Intent.ACTION_VIEW,
	                Uri.parse("https://www.facebook.com/" + getResources().getString(R.string.facebookUsername)));
		}
		appLinkToFacebook.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);      
		appLinkToFacebook.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
		startActivity(appLinkToFacebook);       
	}
	
	/**
	 * Opens the store listing for this package through the market: scheme. When no app can handle
	 * it, ActivityNotFoundException is caught and a toast is shown instead.
	 */
	private void openGooglePlayApp(){
		try {
			Intent appLinkToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ getPackageName()));
			appLinkToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);      
			appLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(appLinkToMarket);
		    } catch (ActivityNotFoundException anfe) {
		    	Toast.makeText(this, getResources().getString(R.string.googlePlayNotFound), Toast.LENGTH_LONG).show(); 
		}	
	}
	
	/**
	 * Stores the given number as text under SHOW_LIKE_RATE_DIALOG_PERIOD, replacing any earlier
	 * value.
	 */
	private void _changeShowLikeRateDialogPeriod(Integer value){
		db.replaceSetting(new Settings("SHOW_LIKE_RATE_DIALOG_PERIOD", value.toString()));
	}
	
	/**
	 * Each choice stores a different period: 25 for ask later, 10 for close, and 35 after opening
	 * either Facebook or the store page. The two images sit in the inflated layout rather than
	 * being dialog buttons, and nothing here dismisses the dialog when they are tapped.
	 */
	private void _showLikeRateAlertDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.likeRateTitle);
	    // Get the layout inflater
	    LayoutInflater inflater = getLayoutInflater();
	    View dialogView = inflater.inflate(R.layout.dialog_like_rate, null);
	    builder.setView(dialogView);
	    builder.setPositiveButton(R.string.askLater,  new DialogInterface.OnClickListener() {
	     public void onClick(DialogInterface dialog, int which) {
	    	 _changeShowLikeRateDialogPeriod(25);
	     }
	    });
	    
	    builder.setNegativeButton(R.string.closeDialog,  new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
				_changeShowLikeRateDialogPeriod(10);
		    }
		  });
	    	    
	    dialogView.findViewById(R.id.imageViewFacebook).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openFacebookApp();
				_changeShowLikeRateDialogPeriod(35);
			}
	    });
	    dialogView.findViewById(R.id.imageViewGooglePlay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openGooglePlayApp();
				_changeShowLikeRateDialogPeriod(35);
			}
	    });
	    final AlertDialog dialog = builder.create();
	    dialog.show();
	    //format modal for phones
	    if(dialog.getWindow().getAttributes().width == LayoutParams.WRAP_CONTENT && !getResources().getBoolean(R.bool.isTablet)){
	    	// Phones only: the dialog is widened to 85% of screenWidth once shown.
	    	dialog.getWindow().setLayout((int) (screenWidth * .85F), LayoutParams.WRAP_CONTENT);
	    }
	}
	
	/**
	 * Releases the player when the activity is destroyed, after which it can no longer be used.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		
		if(backgroundSound != null)
			backgroundSound.release();
	}
	
	/**
	 * onPause and onStop both stop the music unless keepMusicOn is set. A stopped MediaPlayer must
	 * be prepared again before it can start, which onResume does.
	 */
	protected void onStop()
	{
		super.onStop();
		if(backgroundSound != null && backgroundSound.isPlaying() && !keepMusicOn)
			backgroundSound.stop();
	}
	
	protected void onPause()
	{
		super.onPause();
		
		if(backgroundSound != null && backgroundSound.isPlaying() && !keepMusicOn)
			backgroundSound.stop();
	}

	/**
	 * Either exits because finishOnResume was raised, or refreshes: it re-requests paid packages,
	 * recomputes every tile, clears keepMusicOn and restarts the music if it is not playing.
	 * prepare() is needed after stop(). If prepare throws, the exception is ignored, seekTo(0) is
	 * skipped and start() is still tried. A pending like/rate request is consumed, so the dialog
	 * shows once.
	 */
	protected void onResume() 
	{
		super.onResume();
		
		if (finishOnResume) {
			finishOnResume = false;
			_exitApplication();
        } else {
        	accountData.getPayedPackages(getApplicationContext());
        	
        	_refreshStoryOverlayers();
        	keepMusicOn = false;
        	
        	if(!backgroundSound.isPlaying()) {
        		try {
					backgroundSound.prepare();
					backgroundSound.seekTo(0);
				} catch (IllegalStateException | IOException e) {
				}
    			backgroundSound.start();
        	}
        	
        	if(showLikeRateDialogOnResume){
        		showLikeRateDialogOnResume = false;
				_showLikeRateAlertDialog();
			}
        }
	}
	
	/**
	 * Recomputes all 23 tile slots: free stories 0 to 4 and paid stories 0 to 17. Slots whose page
	 * is not inflated are skipped inside _setStoryOverlayer.
	 */
	private void _refreshStoryOverlayers(){
    	_setStoryOverlayer(4, Constants.STORY_TYPE_FREE);
		_setStoryOverlayer(3, Constants.STORY_TYPE_FREE);
		_setStoryOverlayer(2, Constants.STORY_TYPE_FREE);
		_setStoryOverlayer(1, Constants.STORY_TYPE_FREE);
		_setStoryOverlayer(0, Constants.STORY_TYPE_FREE);
		_setStoryOverlayer(0, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(1, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(2, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(3, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(4, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(5, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(6, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(7, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(8, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(9, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(10, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(11, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(12, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(13, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(14, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(15, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(16, Constants.STORY_TYPE_PAYED);
		_setStoryOverlayer(17, Constants.STORY_TYPE_PAYED);
	}
	
	/**
	 * Static so that another screen can request an exit. It takes effect on this activity's next
	 * onResume.
	 */
	public static void finishOnResume() {
	     finishOnResume = true;
	}
	
	/**
	 * Static one-shot request, honoured and cleared on the next onResume.
	 */
	public static void showLikeRateDialogOnResume() {
		showLikeRateDialogOnResume = true;
	}
	
	/**
	 * Accepts 0 to 100 inclusive and ignores anything else. It only updates the static field,
	 * which is read when the player is created in onCreate.
	 */
	public static void changeMainMenuVolume(Byte value){
		if(value >= 0 && value <= 100)
			mainMenuVolume = value;
	}
	
	/**
	 * Sends usage stats, deletes the unzip cache folder recursively, stops the music, clears the
	 * static instance and finishes. It is reached from the exit button, a second back press, a
	 * permission denial and a pending finishOnResume.
	 */
	private void _exitApplication(){
		//send stats
		accountData.sendAppUsageStats(getApplicationContext());
		//clean cache
		File unzipFolder = new File(StoriesManager._cacheFolderPath());
		StoriesManager._DeleteRecursive(unzipFolder);
		
		if(backgroundSound.isPlaying()) 
			backgroundSound.stop();
		instance = null;
		this.finish();
	}
	
	/**
	 * Maps a story to its tile slot and sets the tile image and click action from local state.
	 * Free story n uses slot n, and paid story n uses slot n plus the count of free story
	 * filenames. The instanceof test is false for a null slot, so tiles on pages not yet inflated
	 * are skipped.
	 */
	public void _setStoryOverlayer(final int storyNumber, final int storyType){
		final int overlayerPosition;
		if(storyType == Constants.STORY_TYPE_PAYED){
			overlayerPosition = storyNumber + Constants.FREE_STORY_FILENAME.length;
		} else {
			overlayerPosition = storyNumber;
		}
		if (imageStoryOverLayer[overlayerPosition] instanceof ImageView){
			
			// A free story counts as downloaded only when its file exists with exactly the size
			// listed in FREE_STORY_SIZES. A file of any other size is deleted and the tile image
			// is left unchanged. A missing file gives a download tile that opens the stories
			// manager on tab 0 with that download started.
			if(storyType == Constants.STORY_TYPE_FREE) {
				File cacheLoadedStoryFile = new File(Environment.getExternalStorageDirectory().toString() + Constants.APP_PATH + Constants.FREE_STORY_FILENAME[storyNumber]);
				if(cacheLoadedStoryFile.exists()){
					if(cacheLoadedStoryFile.length() == Constants.FREE_STORY_SIZES[storyNumber]){
						imageStoryOverLayer[overlayerPosition].setImageDrawable(getResources().getDrawable(R.drawable.b_over_downloaded));
						imageStoryOverLayer[overlayerPosition].setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								_loadStoryFiles(storyNumber, storyType);
							}
						});
					} else {
						cacheLoadedStoryFile.delete();
					}
				} else {
					imageStoryOverLayer[overlayerPosition].setImageDrawable(getResources().getDrawable(R.drawable.b_over_download));
					imageStoryOverLayer[overlayerPosition].setOnClickListener(new View.OnClickListener() {				
						public void onClick(View view) { 
							keepMusicOn = true;
							Intent intent = new Intent(MainMenu.this, StoriesManager.class);
							StoriesManager.setStartTab(0);
							StoriesManager.startStoryDownload(storyNumber, storyType);
							startActivity(intent);
						}
					});
				}
			} else if(storyType == Constants.STORY_TYPE_PAYED){
				File cacheLoadedStoryFile = new File(Environment.getExternalStorageDirectory().toString() + Constants.APP_PATH + Constants.PAYED_STORY_FILENAME[storyNumber]);
				//package of this story is not payed
				if(!Arrays.asList(Constants.PAYED_PACKAGES).contains(Integer.valueOf(Constants.PAYED_STORY_PACKAGES[storyNumber]).toString())){
					cacheLoadedStoryFile.delete();
					imageStoryOverLayer[overlayerPosition].setImageDrawable(getResources().getDrawable((Arrays.asList(Constants.PAYED_STORY_BONUS_FILENAME).contains(Constants.PAYED_STORY_FILENAME[storyNumber]))?R.drawable.b_over_bonus:R.drawable.b_over_buy));
					imageStoryOverLayer[overlayerPosition].setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							keepMusicOn = true;
							
							Intent intent = new Intent(MainMenu.this, StoriesManager.class);
							StoriesManager.setStartTab(2);  
							StoriesManager.startPackageBuy(storyNumber);
							startActivity(intent);
						}
					});
				} else {
					// For a paid package the same size check applies, against PAYED_STORY_SIZES,
					// and download taps open tab 2.
					if(cacheLoadedStoryFile.exists()){
						if(cacheLoadedStoryFile.length() == Constants.PAYED_STORY_SIZES[storyNumber]){
							imageStoryOverLayer[overlayerPosition].setImageDrawable(getResources().getDrawable(R.drawable.b_over_buyed_downloaded));
							imageStoryOverLayer[overlayerPosition].setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									_loadStoryFiles(storyNumber, storyType);
								}
							});
						} else {
							cacheLoadedStoryFile.delete();
						}
					} else {
						imageStoryOverLayer[overlayerPosition].setImageDrawable(getResources().getDrawable(R.drawable.b_over_buyed_download));
						imageStoryOverLayer[overlayerPosition].setOnClickListener(new View.OnClickListener() {				
							public void onClick(View view) { 
								keepMusicOn = true;
								Intent intent = new Intent(MainMenu.this, StoriesManager.class);
								StoriesManager.setStartTab(2);
								StoriesManager.startStoryDownload(storyNumber, storyType);
								startActivity(intent);
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Called from the background task, so the dialog is built on the UI thread. Type 1 shows the
	 * I/O error text, and any other value shows the unreadable-story text.
	 */
	private void _storyUnzipErrorDialog(final int type){
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
				builder.setMessage(getResources().getString((type==1)?R.string.errorIOException:R.string.errorStoryCannotBeRead))
				.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {										
					}
				});
				AlertDialog alert = builder.create(); 
				alert.show();
				//format modal for phones
				if(alert.getWindow().getAttributes().width == LayoutParams.WRAP_CONTENT && !getResources().getBoolean(R.bool.isTablet)){
					alert.getWindow().setLayout((int) (screenWidth * .75F), LayoutParams.WRAP_CONTENT);
				}
			}
		});
	}
	/**
	 * Starts at most one unzip at a time: the flag is raised here and cleared when the task
	 * finishes or is cancelled. The archive path is built the same way _setStoryOverlayer checks
	 * for the file, and the title comes from the free or paid title array. Back cancels the dialog
	 * and, through the cancel listener, interrupts the task. A touch outside does not cancel.
	 */
	@SuppressLint("NewApi")
	protected void _loadStoryFiles(final int storyNumber, final int storyType){
		if(!_storyLoadingStarted){
			_storyLoadingStarted = true;
			
			String zipFile = "";
			String location = StoriesManager._cacheFolderPath();
			String storyTitle = "";
			if(storyType == Constants.STORY_TYPE_FREE){
				zipFile = Environment.getExternalStorageDirectory().toString() + Constants.APP_PATH  + Constants.FREE_STORY_FILENAME[storyNumber];
				storyTitle = getResources().getString(Constants.freeStoryTitles[storyNumber]);
			} else if(storyType == Constants.STORY_TYPE_PAYED){
				zipFile = Environment.getExternalStorageDirectory().toString() + Constants.APP_PATH  + Constants.PAYED_STORY_FILENAME[storyNumber];
				storyTitle = getResources().getString(Constants.payedStoryTitles[storyNumber]);
			}
			   
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(storyTitle);	
			mProgressDialog.setMessage(getResources().getString(R.string.storyLoading));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			// A null number format hides the counted-files text, leaving only the bar.
			mProgressDialog.setProgressNumberFormat(null);
			// The task starts before the dialog is shown. The dialog's maximum is set from inside
			// the task once the entry count is known.
			decompressStoryFile = new Decompress(zipFile, location, storyNumber, storyType);
			decompressStoryFile.execute();
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	decompressStoryFile.cancel(true);
                }
            });
			mProgressDialog.show();
	
			//format modal for phones
			if(mProgressDialog.getWindow().getAttributes().width == LayoutParams.WRAP_CONTENT && !getResources().getBoolean(R.bool.isTablet)){
				mProgressDialog.getWindow().setLayout((int) (screenWidth * .75F), LayoutParams.WRAP_CONTENT);
			}
		}
	}
	
	/**
	 * Extracts every entry of the story archive into the cache folder on a background thread. It
	 * reports one progress step per written file and returns the total bytes written, or 0 after
	 * an error.
	 */
	private class Decompress extends AsyncTask<Void, Integer, Integer> {
		private String _zipFilePath;
	    private String _location;
	    private int _storyNumber;
	    private int _storyType;
	    private static final int BUFFER_SIZE = 65536;
	    private int filesWritten = 0;
	    private List fileHeaderList;
	    /**
	     * Streams for the entry in progress, kept as fields so the finally block can close them
	     * after an exception.
	     */
	    ZipInputStream is = null;
	    OutputStream os = null;

	    public Decompress(String zipFile, String location, int storyNumber, int storyType) {
	    	_zipFilePath = zipFile;
	        _location = location;
	        _storyNumber = storyNumber;
	        _storyType = storyType;
	         // Creates the destination folder before the task runs.
	         _dirChecker("");
	    }
	    
	    @Override
	    protected Integer doInBackground(Void... params) {
	        int totalBytes = 0;
	        
	        byte[] buffer = new byte[BUFFER_SIZE];
	        try
	        {
	            // Ensures a trailing separator so that entry names can be appended directly.
	            if (!_location.endsWith(System.getProperty("file.separator"))) {
	            	_location += System.getProperty("file.separator");
	            }
	            
	            net.lingala.zip4j.core.ZipFile _zipFile = new net.lingala.zip4j.core.ZipFile(_zipFilePath);
	            // A password is set only when the archive reports encryption.
	            if(_zipFile.isEncrypted()) {
	    			_zipFile.setPassword("~IoB846/p2pa.Hi");
	    		}
	    		fileHeaderList = _zipFile.getFileHeaders();

	    		// The entry count becomes the dialog's maximum, and setMax is posted to the UI
	    		// thread.
	    		runOnUiThread(new Runnable() {
					public void run() {
						if(mProgressDialog != null){
							mProgressDialog.setMax(fileHeaderList.size());
						}
					}
				});
	            for(int i=0; i<fileHeaderList.size(); i++) {      
	            	final net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader) fileHeaderList.get(i);
	    			if(fileHeader != null){
		                String outFilePath = _location + fileHeader.getFileName();
		                File outFile = new File(outFilePath);
		                // Entries whose canonical path falls outside the destination, for example
		                // a name starting with ../, are skipped.
		                if(!_isInsideFolder(new File(_location), outFile)) {
		                	continue;
		                }
		                // Directory entries only create folders, while file entries also get any
		                // missing parent folders created.
		                if(fileHeader.isDirectory()) {
		                	outFile.mkdirs();
		                	continue;
		                }
		                File parentDir = outFile.getParentFile();
		                if(!parentDir.exists()){
		                    parentDir.mkdirs();
		                }
		                is = _zipFile.getInputStream(fileHeader);
			            os = new FileOutputStream(outFile);
	            		
	            		int readLen = -1;
	            		// Cancellation is checked after each read. Returning null then makes
	            		// AsyncTask call onCancelled instead of onPostExecute, and the finally
	            		// block still closes both streams.
	            		while ((readLen = is.read(buffer)) != -1) {
	            			if(isCancelled()){
	    	                    return null;
	            			} else {
	            				totalBytes += readLen;
	            				os.write(buffer, 0, readLen);
	            			}
	                    }
		                // Progress counts files, not bytes, to match the maximum set from the
		                // entry count.
		                filesWritten++;
		                publishProgress(filesWritten);	
		                closeFileHandlers(is, os);
		                // Copies the entry's stored file attributes onto the written file after
		                // its streams are closed.
		                UnzipUtil.applyFileAttributes(fileHeader, outFile);
	    			}
	            }
	        } catch (IOException e) {
	        	// An IOException shows the I/O message and anything else shows the
	        	// unreadable-story message. Both reset totalBytes to 0, so onPostExecute only
	        	// dismisses the dialog.
	        	e.printStackTrace();
	        	_storyUnzipErrorDialog(1);
	        	totalBytes = 0;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	_storyUnzipErrorDialog(0);
	        	totalBytes = 0;
		    } finally {
		    	try {
		    		closeFileHandlers(is, os);
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }

	        return totalBytes;
	    }

	    /**
	     * Compares canonical paths, so .. segments and symbolic links are resolved first. The
	     * separator appended to the base stops a sibling such as /cache2/a from matching a base of
	     * /cache.
	     */
	    private boolean _isInsideFolder(File baseDir, File file) throws IOException {
	    	String basePath = baseDir.getCanonicalPath();
	    	String filePath = file.getCanonicalPath();
	    	String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	    	return filePath.equals(basePath) || filePath.startsWith(basePrefix);
	    }

	    /**
	     * Closes the output first and then the input, skipping any stream that is null.
	     */
	    private void closeFileHandlers(ZipInputStream is, OutputStream os) throws IOException{
	    	if(os != null)
            	os.close();
            if(is != null)
            	is.close();
	    }
	    
	    /**
	     * Runs on the UI thread and reads the filesWritten field rather than the published value.
	     */
	    protected void onProgressUpdate(Integer... progress)
	    {
	    	runOnUiThread(new Runnable() {
				public void run() {
					if(mProgressDialog != null){
						mProgressDialog.setProgress(filesWritten);
					}
				}
			});
	    }

	    /**
	     * Opens the story reader only when at least one byte was written and the progress dialog
	     * is still showing. The story id counts from 1 across both lists: free story 2 gives 3,
	     * and paid story 0 gives 1 plus the count of free story filenames. Any other outcome just
	     * dismisses the dialog, and the loading flag is cleared in both cases.
	     */
	    protected void onPostExecute(Integer unzippedSize) {
	        super.onPostExecute(unzippedSize);
	        if(unzippedSize != null && unzippedSize > 0){
	        	runOnUiThread(new Runnable() {
					public void run() {
						if(mProgressDialog != null && mProgressDialog.isShowing()){
							final Intent intent = new Intent(MainMenu.this, Stories.class);
							// The reader starts at its first page.
							Stories.currentPageIndex = 0;
							Stories.setStoryId(_storyNumber + 1 + ((_storyType == Constants.STORY_TYPE_FREE)?0:Constants.FREE_STORY_FILENAME.length));
							startActivity(intent);
							mProgressDialog.dismiss();
						}
					}
				});
	        	
	        }else if(mProgressDialog != null){
	        	mProgressDialog.dismiss();
	        }
	        _storyLoadingStarted = false;
	    }
	    
	    /**
	     * Runs instead of onPostExecute after a cancel, so it clears the loading flag itself.
	     * Before that it shows a yellow toast and deletes each direct child of the cache folder.
	     */
	    protected void onCancelled() {
	    	super.onCancelled();
	    	runOnUiThread(new Runnable() {
				public void run() {
					Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorStoryLoadCancelled), Toast.LENGTH_LONG);
					TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
					v.setTextColor(getResources().getColor(R.color.yellow));
					  toast.show();
					  
					  //clean folder
					  File unzipFolder = new File(StoriesManager._cacheFolderPath());
					  // listFiles returns null when the folder is missing or unreadable, so the
					  // loop is guarded.
					  if(unzipFolder.listFiles() != null){
						for (File child : unzipFolder.listFiles()) {
						    child.delete();
						}
					  }
					  _storyLoadingStarted = false;
				}
			});
	    }

	    /**
	     * Creates the folder and any missing parents when the path is not already a directory.
	     */
	    private void _dirChecker(String dir) {
	        File f = new File(_location + dir);
	        if(!f.isDirectory()) {
	            f.mkdirs();
	        }
	    }
	}
}
