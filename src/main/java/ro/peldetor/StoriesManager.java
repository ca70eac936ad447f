/*
 * Shows a three-tab screen: free stories, stories already saved on external storage, and paid
 * stories grouped by package. From it the user can download a story file over HTTP, delete a saved
 * one, or open an in-layout payment overlay for a package. Tab changes go through setCurrentTab
 * and _changeTabBackground, which rebuilds the list for the selected tab. Static fields hold two
 * things: a download or purchase requested before the screen opens, which onWindowFocusChanged
 * consumes, and the running DownloadTask with its ProgressDialog. The lists show a story as
 * downloaded only when its file length equals the expected size in Constants.
 */
package ro.peldetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Tab content is built lazily, once views have been measured, and most state that must outlive one
 * instance of the screen is kept in static fields.
 */
public class StoriesManager extends Activity {
	
	// Download Objects
	private static int currentTab = 0;
	/**
	 * Index into FREE_STORY_FILENAME or PAYED_STORY_FILENAME set by startStoryDownload;
	 * onWindowFocusChanged opens the download dialog for it and then resets it to -1.
	 */
	private static int startStoryDownloadId = -1; // story id to download
	/**
	 * Compared with Constants.STORY_TYPE_FREE and STORY_TYPE_PAYED; it is set to -1 together with
	 * the id whenever the request fails validation.
	 */
	private static int startStoryDownloadType = -1; // 0=free; 1=payed
	/**
	 * Package number from PAYED_STORY_PACKAGES, consumed on the next focus gain; only values above
	 * zero open the payment overlay.
	 */
	private static int startPackagePayment = -1; // package id to buy
	/**
	 * Static, so a download started by one instance stays reachable after the activity is
	 * recreated. While it is non-null, _openProgressDownloadDialog refuses to start another
	 * download.
	 */
	private static DownloadTask _downloadTask;
	/**
	 * True from the first show of the progress dialog until the task finishes or is cancelled.
	 * onResume uses it to reshow the dialog, and the list builders use it to keep a partly written
	 * file instead of deleting it as corrupt.
	 */
	private static boolean isDownloadProgressDialogShowing = false;
	/**
	 * Shared with DownloadTask, which sets its maximum and progress through runOnUiThread and sets
	 * it to null when the download ends.
	 */
	protected static ProgressDialog mProgressDialog;
	
	// account data and promo state for payment dialog
	AccountData accountData;
	/**
	 * Assigned true only by _checkIfPromoValid and never set back to false here, so once the promo
	 * matches today it stays applied for this instance.
	 */
	private boolean validPromo = false;
	/**
	 * Set true only when the promo header image from storage was decoded. Together with validPromo
	 * it decides whether _displayStoriesPrice reloads promo data.
	 */
	private boolean promoDataLoaded = false;
	
	/**
	 * Full display size in pixels, filled by _loadBackgroundImage. Payment view sizes and the
	 * narrowed alert widths are derived from it.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Measured size of the tab background view. It is read in onWindowFocusChanged because views
	 * report zero size before layout, and it is passed to BitmapLoader when tab images are
	 * decoded.
	 */
	private int viewFlipperWidth;
	private int viewFlipperHeight;
	/**
	 * Its children are selected by currentTab, so child 0, 1 and 2 must hold the free, downloaded
	 * and paid lists in that order.
	 */
	private ViewFlipper storiesManagerViewFlipper;
	private ImageView imageViewStoriesManagerBg;
	private ImageView imageViewTabBg;
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	// payment
	private RelativeLayout paymentRelativeLayout;
	/**
	 * Sized from screenHeight in _loadPaymentDialog; it holds the header, details and buttons of
	 * the payment overlay.
	 */
	private RelativeLayout paymentInnerRelativeLayout;
	private LinearLayout paymentLeftPane;
	private LinearLayout paymentRightPane;
	private ImageView paymentHeaderBg;
	private ImageView paymentPackageDetailsBg;
	/**
	 * Receives the overlay title with the package number in bold, set in _openPaymentDialog.
	 */
	private TextView textViewPackageNumber;
	/**
	 * Shows either a label or the struck-through base price, depending on whether a promo price
	 * applies; see _displayStoriesPrice.
	 */
	private TextView priceLine1TextView;
	private TextView priceLine2TextView;
	private ImageView paymentBuyImageView;
	private ImageView paymentDontBuyImageView;
	// package content
	private LinearLayout packageContentList;
	
    /**
     * Prepares account data, background, tab bullets and the payment overlay. The list contents
     * are not built here; the first _changeTabBackground call comes from onWindowFocusChanged,
     * after the tab image has a measured size.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.stories_manager);
		// keep the screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		// get account data
		accountData = new AccountData();
		// These run before any list is built. This screen's own code reads purchase and promo
		// state from Constants.PAYED_PACKAGES and Constants.PROMO, not from accountData.
		accountData.getPayedPackages(getApplicationContext());
		accountData.getServerSettings(getApplicationContext());
		accountData.getPromo(getApplicationContext());
		// load background resource
		_loadBackgroundImage();
		// back arrow
		ImageView imageBack = (ImageView) findViewById(R.id.imageBack);
		// Ends the screen directly, without going through onBackPressed, so an open payment
		// overlay does not get hidden first.
		imageBack.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){
			finish();
		}});
		// get main items
		storiesManagerViewFlipper = (ViewFlipper)findViewById(R.id.storiesManagerViewFlipper);
		// get bullets images
		imageView1 = (ImageView)findViewById(R.id.imageView1);
		imageView2 = (ImageView)findViewById(R.id.imageView2);
		imageView3 = (ImageView)findViewById(R.id.imageView3);
		// add on click event to the bullet images
		imageView1.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){ setCurrentTab(0); }});
		imageView2.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){ setCurrentTab(1); }});
		imageView3.setOnClickListener(new View.OnClickListener(){ public void onClick(View view){ setCurrentTab(2); }});
		// Load Payment Dialog
		_loadPaymentDialog();
    }
    
    /**
     * Static, so another screen can queue a download before starting this activity. The id is kept
     * only if it indexes the filename array that matches the type. For example, (3,
     * STORY_TYPE_FREE) is kept when FREE_STORY_FILENAME has at least four entries. An out-of-range
     * id or any other type value resets both fields to -1.
     */
    public static void startStoryDownload(int startStoryDownloadId, int startStoryDownloadType){
    	if((startStoryDownloadId >= 0 && startStoryDownloadId < Constants.FREE_STORY_FILENAME.length && startStoryDownloadType == Constants.STORY_TYPE_FREE)
    		|| (startStoryDownloadId >= 0 && startStoryDownloadId < Constants.PAYED_STORY_FILENAME.length && startStoryDownloadType == Constants.STORY_TYPE_PAYED)){
    		StoriesManager.startStoryDownloadId = startStoryDownloadId;
    		StoriesManager.startStoryDownloadType = startStoryDownloadType;
    	} else {
    		StoriesManager.startStoryDownloadId = -1;
    		StoriesManager.startStoryDownloadType = -1;
    	}
    }
    
    /**
     * Takes a paid story index, not a package number, and stores that story's package. The bound
     * comes from PAYED_STORY_FILENAME, so PAYED_STORY_PACKAGES is expected to be at least that
     * long. An out-of-range index stores -1, which onWindowFocusChanged skips.
     */
    public static void startPackageBuy(int storyNumber){
    	if(storyNumber >= 0 && storyNumber < Constants.PAYED_STORY_FILENAME.length){
    		startPackagePayment = Constants.PAYED_STORY_PACKAGES[storyNumber];
    	}else{
    		startPackagePayment = -1;
    	}
    }
    
    /**
     * Returns external storage root, APP_PATH and UNZIP_FOLDER, ending in the platform separator
     * so a caller can append a file name directly.
     */
    protected static String _cacheFolderPath(){
    	return Environment.getExternalStorageDirectory().toString()+Constants.APP_PATH+Constants.UNZIP_FOLDER+System.getProperty("file.separator"); 
    }
	
	/**
	 * Children are removed before their directory because File.delete does not remove a non-empty
	 * directory. The boolean result of every delete is ignored.
	 */
	public static void _DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            _DeleteRecursive(child);
	    fileOrDirectory.delete();
	}
	
	/**
	 * Static, so a caller can pick the opening tab before the activity starts. Values 0 to 2 are
	 * kept and anything else falls back to tab 0.
	 */
	public static void setStartTab(int startTab){
		if(startTab >= 0 && startTab <= 2){
			currentTab = startTab;
		} else {
			currentTab = 0;
		}
	}
	
	/**
	 * Clamps instead of resetting: 5 becomes 2 and -1 becomes 0. It then redraws the tab image and
	 * rebuilds the chosen list.
	 */
	public void setCurrentTab(int value){
    	if(value > 2){
    		currentTab = 2;
    	}else if(value < 0){
    		currentTab = 0;
    	}else{
    		currentTab = value;
    	}
    	_changeTabBackground();
    }
	
	// Load Background Image
	private void _loadBackgroundImage(){
		// The screen size is stored here first because _loadPaymentDialog, called later in
		// onCreate, sizes every overlay view from screenHeight.
		imageViewStoriesManagerBg = (ImageView) findViewById(R.id.imageViewStoriesManagerBg);
		// screen size
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		imageViewStoriesManagerBg.setImageBitmap(BitmapLoader.loadBitmap(getResources(), R.drawable.background, screenWidth, screenHeight));
	}
	
	/**
	 * Runs on every focus gain, for example after a dialog over the window closes or when
	 * returning from another activity, so the current list is rebuilt each time.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			// get image view tab background
			imageViewTabBg = (ImageView)findViewById(R.id.imageViewTabBg);
			// get tab image size
			viewFlipperWidth = imageViewTabBg.getWidth();
			viewFlipperHeight = imageViewTabBg.getHeight();
			_changeTabBackground();
			// A pending purchase wins over a pending download. If both were queued, only the
			// overlay opens now; the download fields stay set, and its dialog opens on the next
			// focus gain.
			if(startPackagePayment > 0){
				_openPaymentDialog(startPackagePayment);
		    	startPackagePayment = -1;
		    }else if(startStoryDownloadId >= 0 && startStoryDownloadType >= 0){
		    	_openDownloadDialog(startStoryDownloadId, startStoryDownloadType);
		    	startStoryDownloadId = -1;
		    	startStoryDownloadType = -1;
		    }
		}
	}
	
	/**
	 * The payment overlay is a view inside this layout, not a dialog, so the first back press
	 * hides it and a second one leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if(paymentRelativeLayout.getVisibility() == View.VISIBLE){
			paymentRelativeLayout.setVisibility(View.GONE);
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * Only the dialog window is dismissed; isDownloadProgressDialogShowing is left unchanged, so
	 * onResume shows the same dialog again while the task keeps running.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(mProgressDialog != null && mProgressDialog.isShowing()){
        	mProgressDialog.dismiss();
        }
	}
	
	/**
	 * Cancellation happens only when both the task and the dialog exist. cancel(true) leads to
	 * onCancelled, which deletes the partial file; by then mProgressDialog is already null, so
	 * onCancelled skips dismissing it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the download and its dialog belong to this screen: a screen made in its place starts
		// with none
		if(_downloadTask != null && mProgressDialog != null){
			_downloadTask.cancel(true);
			isDownloadProgressDialogShowing = false;
			mProgressDialog = null;
		}
	}
	
	/**
	 * Re-queries paid packages and server settings each time the screen comes to the front, for
	 * example after the payment browser activity closes.
	 */
	@Override
    protected void onResume() {
	    super.onResume();
	    // get payed packages
		accountData.getPayedPackages(getApplicationContext());
		accountData.getServerSettings(getApplicationContext());
		// show progress dialog (if active download)
		if(mProgressDialog != null){
			if(isDownloadProgressDialogShowing == true){
				mProgressDialog.show();
			}else if(mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
		}else{
			isDownloadProgressDialogShowing = false;
			mProgressDialog = null;
			_downloadTask = null;
		}
    }
	
	/**
	 * All work runs through runOnUiThread, which runs at once on the UI thread and posts the work
	 * otherwise. The tab image, flipper child and list are all chosen from currentTab.
	 */
	private void _changeTabBackground(){
		runOnUiThread(new Runnable() { public void run() {
			int tabResourceId = R.drawable.tab1_bg;
			// Any currentTab other than 1 or 2 shows the first tab.
			switch(currentTab){
				case 1: tabResourceId = R.drawable.tab2_bg; break;
				case 2: tabResourceId = R.drawable.tab3_bg; break;
				default: tabResourceId = R.drawable.tab1_bg; break;
			}
			imageViewTabBg.setImageBitmap(BitmapLoader.loadBitmap(getResources(), tabResourceId, viewFlipperWidth,
					viewFlipperHeight));
			storiesManagerViewFlipper.setDisplayedChild(currentTab);
			switch(currentTab){
				// Only the info text of the selected tab is made visible here. Nothing in this
				// class hides the other two again.
				default: _loadFreeStoriesList(); findViewById(R.id.downloadInfoTextView1).setVisibility(View.VISIBLE); break;
				case 1: _loadDownloadedStoriesList(); findViewById(R.id.downloadInfoTextView2).setVisibility(View.VISIBLE); break;
				case 2: _loadPayedStoriesList(); findViewById(R.id.downloadInfoTextView3).setVisibility(View.VISIBLE); break;
			}
			// When no download is running, any leftover dialog and task reference are dropped,
			// which lets a new download start. During a download both are kept.
			if(!isDownloadProgressDialogShowing){
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				mProgressDialog = null;
				_downloadTask = null;
			}
		}});
	}
	
	/**
	 * Rebuilds the free list from scratch, newest index first because the loop counts down. With
	 * three titles, rows get ids 2, 1 and 0. Each row's id is its index into the free arrays, and
	 * the click handler reads it back with v.getId().
	 */
	@SuppressLint("InlinedApi") private void _loadFreeStoriesList(){
		// display stories list
		LinearLayout storyListTab1 = (LinearLayout)findViewById(R.id.storyListTab1);
		// clear previous items
		storyListTab1.removeAllViews();
		// One params object is shared by every row. Its top and bottom margins equal the bullet
		// image height; the separator params below draw a line one pixel high.
		LinearLayout.LayoutParams storyListLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		storyListLayoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.image_height_menu_bullets), 0, 
				getResources().getDimensionPixelSize(R.dimen.image_height_menu_bullets));
		LinearLayout.LayoutParams storyListSeparatorLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				1, 1);
		for(int i = Constants.freeStoryTitlesHtml.length - 1; i >= 0; i--){
			CheckedTextView checkedTextViewStoryTab1 = new CheckedTextView(getApplicationContext());
			checkedTextViewStoryTab1.setText(Html.fromHtml(getResources().getString(Constants.freeStoryTitlesHtml[i])));
			checkedTextViewStoryTab1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tab_text_size_ctv));
			checkedTextViewStoryTab1.setTextColor(getResources().getColor(R.color.yellow));
			checkedTextViewStoryTab1.setLayoutParams(storyListLayoutParams);
			checkedTextViewStoryTab1.setCheckMarkDrawable(R.drawable.stories_list_cb_free);
			checkedTextViewStoryTab1.setClickable(true);
			checkedTextViewStoryTab1.setId(i);
			// The story file lives directly under external storage plus APP_PATH, named by the
			// same index as the title.
			final File storyFile = new File(Environment.getExternalStorageDirectory().toString()+Constants.APP_PATH+Constants.FREE_STORY_FILENAME[i]);
			if(storyFile.exists()){
				// A file counts as downloaded only at the exact expected byte length. A shorter
				// file left by an interrupted download is deleted unless a download is in
				// progress.
				if(storyFile.length() == Constants.FREE_STORY_SIZES[i]){
					checkedTextViewStoryTab1.setChecked(true);
				}else{
					// if not downloading -> delete corrupted file
					if(isDownloadProgressDialogShowing == false){
						storyFile.delete();
					}
				}
			}
			// This test is existence only, so while a download is running its partial file already
			// counts as downloaded here.
			checkedTextViewStoryTab1.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				if(storyFile.exists()){
					AlertDialog.Builder builder = new AlertDialog.Builder(StoriesManager.this);
					builder.setMessage(getResources().getString(R.string.storyAlreadyDownloaded))
				           .setCancelable(false)
				           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {}
				           });
					AlertDialog alert = builder.create();
					alert.show();
					// On phones, an alert whose width is still wrap-content is widened to 75% of
					// the screen; on a 1280 px wide screen that is 960 px.
					if(alert.getWindow().getAttributes().width == LayoutParams.WRAP_CONTENT && 
						getResources().getBoolean(R.bool.isTablet) == false)
						alert.getWindow().setLayout((int)(screenWidth*0.75), LayoutParams.WRAP_CONTENT); 
				}else {
					_openDownloadDialog(v.getId(), Constants.STORY_TYPE_FREE);
				}
			}});
			// Each row is followed by a white separator line, so the list ends with a separator.
			storyListTab1.addView(checkedTextViewStoryTab1);
			View lineSeparator = new View(getApplicationContext());
			lineSeparator.setLayoutParams(storyListSeparatorLayoutParams);
			lineSeparator.setBackgroundColor(getResources().getColor(R.color.white));
			storyListTab1.addView(lineSeparator);
		}
	}
	
	/**
	 * Lists only files at their exact expected size: free stories first in descending index, then
	 * paid stories in ascending index. The ids are indexes into each group's own array, so the two
	 * groups can repeat id values; each click handler knows which array it belongs to.
	 */
	@SuppressLint("InlinedApi") private void _loadDownloadedStoriesList(){
		// display stories list
		LinearLayout storyListTab2 = (LinearLayout)findViewById(R.id.storyListTab2);
		// clear previous items
		storyListTab2.removeAllViews();
		
		LinearLayout.LayoutParams storyListLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		storyListLayoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.image_height_menu_bullets), 0, 
				getResources().getDimensionPixelSize(R.dimen.image_height_menu_bullets));
		LinearLayout.LayoutParams storyListSeparatorLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				1, 1);
		
		// These flags decide at the end whether the empty-list message replaces the rows.
		boolean freeStoriesPresent = false;
		boolean payedStoriesPresent = false;
		int i;
		// free stories
		for(i = Constants.freeStoryTitlesHtml.length - 1; i >= 0; i--){
			final File storyFile = new File(Environment.getExternalStorageDirectory().toString()+Constants.APP_PATH+Constants.FREE_STORY_FILENAME[i]);
			if(storyFile.exists()){
				if(storyFile.length() == Constants.FREE_STORY_SIZES[i]){
					freeStoriesPresent = true;
					CheckedTextView checkedTextViewStoryTab2 = new CheckedTextView(getApplicationContext());
					checkedTextViewStoryTab2.setText(Html.fromHtml(getResources().getString(Constants.freeStoryTitlesHtml[i])));
					checkedTextViewStoryTab2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tab_text_size_ctv));
					checkedTextViewStoryTab2.setTextColor(getResources().getColor(R.color.yellow));
					checkedTextViewStoryTab2.setLayoutParams(storyListLayoutParams);
					checkedTextViewStoryTab2.setCheckMarkDrawable(R.drawable.stories_list_cb_free);
					checkedTextViewStoryTab2.setClickable(true);
					checkedTextViewStoryTab2.setId(i);
					checkedTextViewStoryTab2.setChecked(true);
					// Asks for confirmation with the story title as message. Yes calls
					// _deleteStoryPackage, which deletes the file and rebuilds this list.
					checkedTextViewStoryTab2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(StoriesManager.this);
						builder.setTitle(getResources().getString(R.string.confirmDeleteStoryFile))
							   .setMessage(getResources().getString(Constants.freeStoryTitlesHtml[v.getId()]))
					           .setCancelable(false)
					           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {
					            	   _deleteStoryPackage(v.getId(), Constants.STORY_TYPE_FREE);
					               }
					           })
					           .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {}
					           });
						AlertDialog alert = builder.create();
						alert.show();
						if(alert.getWindow().getAttributes().width == LayoutParams.WRAP_CONTENT && 
							getResources().getBoolean(R.bool.isTablet) == false)
							alert.getWindow().setLayout((int)(screenWidth*0.75), LayoutParams.WRAP_CONTENT);
					}});
					storyListTab2.addView(checkedTextViewStoryTab2);
					View lineSeparator = new View(getApplicationContext());
					lineSeparator.setLayoutParams(storyListSeparatorLayoutParams);
					lineSeparator.setBackgroundColor(getResources().getColor(R.color.white));
					storyListTab2.addView(lineSeparator);
				}else{
					// if not downloading -> delete corrupted file
					if(isDownloadProgressDialogShowing == false){
						storyFile.delete();
					}
				}
			}
		}
		
		
		// payed stories
		for(i = 0; i < Constants.payedStoryTitlesHtml.length; i++){
			final File storyFile = new File(Environment.getExternalStorageDirectory().toString()+Constants.APP_PATH+Constants.PAYED_STORY_FILENAME[i]);
			// if not payed
			if(Arrays.asList(Constants.PAYED_PACKAGES).contains(Integer.valueOf(Constants.PAYED_STORY_PACKAGES[i]).toString())==false){
				// delete story file if exists
				storyFile.delete();
			} else {
				if(storyFile.exists()){
					if(storyFile.length() == Constants.PAYED_STORY_SIZES[i]){
						payedStoriesPresent = true;
						CheckedTextView checkedTextViewStoryTab2 = new CheckedTextView(getApplicationContext());
						checkedTextViewStoryTab2.setText(Html.fromHtml(getResources().getString(Constants.payedStoryTitlesHtml[i])));
						checkedTextViewStoryTab2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tab_text_size_ctv));
						checkedTextViewStoryTab2.setTextColor(getResources().getColor(R.color.yellow));
						checkedTextViewStoryTab2.setLayoutParams(storyListLayoutParams);
						// Inside this branch the package is known to be paid, so the condition
						// picks stories_list_cb_buyed_download.
						checkedTextViewStoryTab2.setCheckMarkDrawable(
								Arrays.asList(Constants.PAYED_PACKAGES).contains(Integer.valueOf(Constants.PAYED_STORY_PACKAGES[i]).toString())
								?R.drawable.stories_list_cb_buyed_download:R.drawable.stories_list_cb_buy);
						checkedTextViewStoryTab2.setClickable(true);
						checkedTextViewStoryTab2.setId(i);
						checkedTextViewStoryTab2.setChecked(true);
						checkedTextViewStoryTab2.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(StoriesManager.this);
							builder.setTitle(getResources().getString(R.string.confirmDeleteStoryFile))
								   .setMessage(getResources().getString(Constants.payedStoryTitlesHtml[v.getId()]))
						           .setCancelable(false)
						           .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						               public void onClick(DialogInterface dialog, int id) {
						            	   _deleteStoryPackage(v.getId(), Constants.STORY_TYPE_PAYED);
						               }
						           })
						           .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						               public void onClick(DialogInterface dialog, int id) {}
						           });
							AlertDialog alert = builder.create();
							alert.show();
							if(alert.getWindow().getAttributes().width == LayoutParams.WRAP_CONTENT && 
								getResources().getBoolean(R.bool.isTablet) == false)
								alert.getWindow().setLayout((int)(screenWidth*0.75), LayoutParams.WRAP_CONTENT);
						}});
						storyListTab2.addView(checkedTextViewStoryTab2);
						View lineSeparator = new View(getApplicationContext());
						lineSeparator.setLayoutParams(storyListSeparatorLayoutParams);
						lineSeparator.setBackgroundColor(getResources().getColor(R.color.white));
						storyListTab2.addView(lineSeparator);
					}else{
						// if not downloading -> delete corrupted file
						if(isDownloadProgressDialogShowing == false){
							storyFile.delete();
						}
					}
				}
			}
		}
				
		// If neither loop added a row, a single message is shown in place of the list.
		if(!freeStoriesPresent && !payedStoriesPresent){
			TextView noStoriesTextViewMessage = new TextView(getApplicationContext());
			noStoriesTextViewMessage.setText(getResources().getString(R.string.noStoriesDownloaded));
			noStoriesTextViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tab_text_size_ctv));
			noStoriesTextViewMessage.setTextColor(getResources().getColor(R.color.yellow));
			storyListTab2.addView(noStoriesTextViewMessage);
		}
	}
	
	/**
	 * Walks paid stories in index order and adds a header whenever a story's package differs from
	 * the previous one. Stories of one package must be adjacent to share a header: packages
	 * {1,1,2} give header 1, two rows, header 2, one row. Because the tracker starts at 0, a story
	 * in package 0 gets no header.
	 */
	@SuppressLint("InlinedApi") private void _loadPayedStoriesList(){
		// display stories list
		LinearLayout storyListTab3 = (LinearLayout)findViewById(R.id.storyListTab3);
		// clear previous items
		storyListTab3.removeAllViews();
		LinearLayout.LayoutParams storyListLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		storyListLayoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.image_height_menu_bullets), 0, 
				getResources().getDimensionPixelSize(R.dimen.image_height_menu_bullets));
		LinearLayout.LayoutParams storyListSeparatorLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				1, 1);
		int currentStoryPackage = 0;
		for(int i = 0; i < Constants.payedStoryTitlesHtml.length; i++){
			if(currentStoryPackage != Constants.PAYED_STORY_PACKAGES[i]){
				currentStoryPackage = Constants.PAYED_STORY_PACKAGES[i];
				TextView textViewStoryTab3 = new TextView(getApplicationContext());
				// The header text is fixed apart from the package number, so every package shows
				// the same story counts.
				textViewStoryTab3.setText(Html.fromHtml("<b>Pachetul "+currentStoryPackage+" (5 povesti + 1 BONUS)</b>"));
				textViewStoryTab3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tab_text_size_ctv)+1);
				textViewStoryTab3.setTextColor(getResources().getColor(R.color.orange));
				textViewStoryTab3.setLayoutParams(storyListLayoutParams);
				textViewStoryTab3.setClickable(true);
				// The header's id is the index of the first story of its package, so the click
				// handler looks up the package through PAYED_STORY_PACKAGES[v.getId()].
				textViewStoryTab3.setId(i);
				textViewStoryTab3.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
					if(Arrays.asList(Constants.PAYED_PACKAGES).contains(Integer.valueOf(Constants.PAYED_STORY_PACKAGES[v.getId()]).toString()) == false){
						_openPaymentDialog(Constants.PAYED_STORY_PACKAGES[v.getId()]);
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(StoriesManager.this);
						builder.setMessage(getResources().getString(R.string.packageAlreadyPayed))
					           .setCancelable(false)
					           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {}
					           });
						AlertDialog alert = builder.create();
						alert.show();
						if(alert.getWindow().getAttributes().width == LayoutParams.WRAP_CONTENT && 
							getResources().getBoolean(R.bool.isTablet) == false)
							alert.getWindow().setLayout((int)(screenWidth*0.75), LayoutParams.WRAP_CONTENT); 
					}
				}});
				storyListTab3.addView(textViewStoryTab3);
				View lineSeparator = new View(getApplicationContext());
				// Headers get a separator three pixels high, compared with one pixel under story
				// rows.
				lineSeparator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				3, 1));
				lineSeparator.setBackgroundColor(getResources().getColor(R.color.white));
				storyListTab3.addView(lineSeparator);
			}
			CheckedTextView checkedTextViewStoryTab3 = new CheckedTextView(getApplicationContext());
			checkedTextViewStoryTab3.setText(Html.fromHtml(getResources().getString(Constants.payedStoryTitlesHtml[i])));
			checkedTextViewStoryTab3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tab_text_size_ctv));
			checkedTextViewStoryTab3.setTextColor(getResources().getColor(R.color.yellow));
			checkedTextViewStoryTab3.setLayoutParams(storyListLayoutParams);
			// Paid packages show the free check-mark style and unpaid ones the buy style.
			checkedTextViewStoryTab3.setCheckMarkDrawable(
					Arrays.asList(Constants.PAYED_PACKAGES).contains(Integer.valueOf(Constants.PAYED_STORY_PACKAGES[i]).toString())
					?R.drawable.stories_list_cb_free:R.drawable.stories_list_cb_buy);
			checkedTextViewStoryTab3.setClickable(true);
			checkedTextViewStoryTab3.setId(i);
			final File storyFile = new File(Environment.getExternalStorageDirectory().toString()+Constants.APP_PATH+Constants.PAYED_STORY_FILENAME[i]);
			
			// if not payed
			if(Arrays.asList(Constants.PAYED_PACKAGES).contains(Integer.valueOf(Constants.PAYED_STORY_PACKAGES[i]).toString())==false){
				// delete story file if exists
				storyFile.delete();
			} else {
				if(storyFile.exists()){
					if(storyFile.length() == Constants.PAYED_STORY_SIZES[i]){
						checkedTextViewStoryTab3.setChecked(true);
					}else{
						// if not downloading -> delete corrupted file
						if(isDownloadProgressDialogShowing == false){
							storyFile.delete();
						}
					}
				}
			}
			
			// Routes by state. An unpaid package opens the payment overlay for that story's
			// package. A paid story whose file exists shows the already-downloaded alert. A paid
			// story without a file opens the download confirmation.
			checkedTextViewStoryTab3.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
				if(Arrays.asList(Constants.PAYED_PACKAGES).contains(Integer.valueOf(Constants.PAYED_STORY_PACKAGES[v.getId()]).toString()) == false){
					_openPaymentDialog(Constants.PAYED_STORY_PACKAGES[v.getId()]);
				}else{
					if(storyFile.exists()){
						AlertDialog.Builder builder = new AlertDialog.Builder(StoriesManager.this);
						builder.setMessage(getResources().getString(R.string.storyAlreadyDownloaded))
					           .setCancelable(false)
					           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {}
					           });
						AlertDialog alert = builder.create();
						alert.show();
						if(alert.getWindow().getAttributes().width == LayoutParams.WRAP_CONTENT && 
							getResources().getBoolean(R.bool.isTablet) == false)
							alert.getWindow().setLayout((int)(screenWidth*0.75), LayoutParams.WRAP_CONTENT); 
					}else {
						_openDownloadDialog(v.getId(), Constants.STORY_TYPE_PAYED);
					}
				}
			}});
			storyListTab3.addView(checkedTextViewStoryTab3);
			View lineSeparator = new View(getApplicationContext());
			lineSeparator.setLayoutParams(storyListSeparatorLayoutParams);
			lineSeparator.setBackgroundColor(getResources().getColor(R.color.white));
			storyListTab3.addView(lineSeparator);
		}
	}
	
	/**
	 * Every size comes from screenHeight, with a fixed divisor acting as the image's
	 * height-to-width ratio so each view keeps its aspect. At screenHeight 720, the buttons are
	 * round(99.0) = 99 px high and round(99/0.2657) = 373 px wide.
	 */
	private void _loadPaymentDialog(){
		int buttonWidth, buttonHeight;
		// determine button width and height
		buttonWidth = (int)Math.round(screenHeight*0.1375/0.2657);
		buttonHeight = (int)Math.round(screenHeight*0.1375);
		// get objects
		paymentRelativeLayout = (RelativeLayout)findViewById(R.id.paymentRelativeLayout);
		paymentRelativeLayout.setClickable(false);
		paymentRelativeLayout.setOnClickListener(null);
		paymentInnerRelativeLayout = (RelativeLayout)findViewById(R.id.paymentInnerRelativeLayout);
		// Inner panel at screenHeight 720: height round(626.4) = 626 px, width
		// round(626.4/0.591836) = 1058 px.
		paymentInnerRelativeLayout.getLayoutParams().width = (int)Math.round(screenHeight*0.87/0.591836);
		paymentInnerRelativeLayout.getLayoutParams().height = (int)Math.round(screenHeight*0.87);
		paymentLeftPane = (LinearLayout)findViewById(R.id.paymentLeftPane);
		ViewGroup.MarginLayoutParams leftPaneLayoutParams = (ViewGroup.MarginLayoutParams)paymentLeftPane.getLayoutParams();
		// The left margin and the left pane size use the same screenHeight scaling; the pane is
		// half the screen height tall.
		leftPaneLayoutParams.setMargins((int)Math.round(screenHeight*0.1125), 0, 0, 0);
		leftPaneLayoutParams.width = (int)Math.round(screenHeight*0.5/0.77);
		leftPaneLayoutParams.height = (int)Math.round(screenHeight*0.5);
		paymentLeftPane.setLayoutParams(leftPaneLayoutParams);
		paymentRightPane = (LinearLayout)findViewById(R.id.paymentRightPane);
		// The right pane is exactly as wide as the buttons it holds.
		paymentRightPane.getLayoutParams().width = buttonWidth;
		// Load Package Details Bg
		paymentPackageDetailsBg = (ImageView)findViewById(R.id.paymentPackageDetailsBg);
		paymentPackageDetailsBg.getLayoutParams().width = (int)Math.round(screenHeight*0.8625/0.985714);
		paymentPackageDetailsBg.getLayoutParams().height = (int)Math.round(screenHeight*0.8625);
		// The bitmap is decoded at the view's own computed size, so the image and its view match.
		paymentPackageDetailsBg.setImageBitmap(BitmapLoader.loadBitmap(getResources(), R.drawable.payment_package_details, 
				(int)Math.round(screenHeight*0.8625/0.985714), (int)Math.round(screenHeight*0.8625)));
		textViewPackageNumber = (TextView)findViewById(R.id.textViewPackageNumber);
		priceLine1TextView = (TextView)findViewById(R.id.priceLine1TextView);
		priceLine2TextView = (TextView)findViewById(R.id.priceLine2TextView);
		packageContentList = (LinearLayout)findViewById(R.id.packageContentList);
		// Load Payment Buttons
		paymentBuyImageView = (ImageView)findViewById(R.id.paymentBuyImageView);
		paymentBuyImageView.getLayoutParams().width = buttonWidth;
		paymentBuyImageView.getLayoutParams().height = buttonHeight;
		paymentBuyImageView.setImageBitmap(BitmapLoader.loadBitmap(getResources(), R.drawable.payment_button_buy, 
				buttonWidth, buttonHeight));
		paymentDontBuyImageView = (ImageView)findViewById(R.id.paymentDontBuyImageView);
		paymentDontBuyImageView.getLayoutParams().width = buttonWidth;
		paymentDontBuyImageView.getLayoutParams().height = buttonHeight;
		paymentDontBuyImageView.setImageBitmap(BitmapLoader.loadBitmap(getResources(), R.drawable.payment_button_dont_buy, 
				buttonWidth, buttonHeight));
	}
	
	/**
	 * Called when the payment radio selection changes and once when the overlay opens. A promo
	 * price is used only if validPromo is true, the price is above zero, and it differs from the
	 * base. For example, a base of 5.00 and a promo of 3.50 show "5.00 EUR + TVA" struck through
	 * above "3.50 EUR + TVA". String.format uses the default locale, so the decimal separator may
	 * be a comma.
	 */
	private void _displayStoriesPrice(int checkedId){
		// get payment method radio buttons
		RadioButton radioPaymentMethodCard = (RadioButton)findViewById(R.id.radioPaymentMethodCard);
		RadioButton radioPaymentMethodSms = (RadioButton)findViewById(R.id.radioPaymentMethodSms);
		// get promotional payment amounts
		Float promoPaymentAmountCard = 0F;
		Float promoPaymentAmountSms = 0F;
		// Promo data is reloaded on every call until both flags are true, which repeats the date
		// check and the header image decoding.
		if(validPromo == false || promoDataLoaded == false){
			_loadPromoData();
		}
		if(validPromo == true){
			if(Constants.PROMO.get("promos_price_card")!=null){
				promoPaymentAmountCard = Float.valueOf(Constants.PROMO.get("promos_price_card"));
			}
			if(Constants.PROMO.get("promos_price_sms")!=null){
				promoPaymentAmountSms = Float.valueOf(Constants.PROMO.get("promos_price_sms"));
			}
		}
		// set styles for radio buttons and price line text view
		float paymentAmountOld;
		float paymentAmountNew;
		// Any id other than the SMS button is treated as card, including -1 when nothing is
		// checked.
		if(checkedId==R.id.radioPaymentMethodSms){
			paymentAmountOld = Constants.PAYMENT_AMOUNTS_BY_TYPE.get("sms");
			paymentAmountNew = promoPaymentAmountSms;
			radioPaymentMethodCard.setBackgroundColor(getResources().getColor(R.color.full_transparent_black));
			radioPaymentMethodSms.setBackgroundColor(getResources().getColor(R.color.dark_green));
		}else{
			paymentAmountOld = Constants.PAYMENT_AMOUNTS_BY_TYPE.get("card");
			paymentAmountNew = promoPaymentAmountCard;
			radioPaymentMethodCard.setBackgroundColor(getResources().getColor(R.color.dark_green));
			radioPaymentMethodSms.setBackgroundColor(getResources().getColor(R.color.full_transparent_black));
		}
		// prepare price line 1 and 2
		if(paymentAmountNew>0F && paymentAmountNew!=paymentAmountOld){
			priceLine1TextView.setPaintFlags(priceLine1TextView.getPaintFlags() | 
				Paint.STRIKE_THRU_TEXT_FLAG);
			priceLine1TextView.setText(String.format("%.2f", paymentAmountOld)+" EUR + TVA");
			priceLine2TextView.setText(String.format("%.2f", paymentAmountNew)+" EUR + TVA");
		}else{
			// ANDing with the complement clears only the strike-through flag and keeps the other
			// paint flags.
			priceLine1TextView.setPaintFlags(priceLine1TextView.getPaintFlags() & 
				(~Paint.STRIKE_THRU_TEXT_FLAG));
			priceLine1TextView.setText("Pret pachet:");
			priceLine2TextView.setText(String.format("%.2f", paymentAmountOld)+" EUR + TVA");
		}
	}
	
	/**
	 * Makes the overlay visible, refreshes promo texts and header, and fills in the title, price
	 * and package contents. The Buy and Don't-buy listeners are replaced each time, so they act on
	 * the package passed in most recently.
	 */
	private void _openPaymentDialog(Integer packageNumber){
		paymentRelativeLayout.setVisibility(View.VISIBLE);
		// get promo data
		_loadPromoData();		
		// Set Title
		textViewPackageNumber.setText(TextUtils.concat(getResources().getString(R.string.info_payment),
				Html.fromHtml("&nbsp;<b>"+packageNumber.toString()+"</b>:")));
		
		// The listener is attached before check() so that switching to card fires it. If card was
		// already checked, no change event fires, which is why _displayStoriesPrice is also called
		// directly.
		final RadioGroup radioPaymentMethod = (RadioGroup)findViewById(R.id.radioPaymentMethod);
		radioPaymentMethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// display price for the selected payment method
				_displayStoriesPrice(checkedId);
			}
		});
		radioPaymentMethod.check(R.id.radioPaymentMethodCard);
		_displayStoriesPrice(R.id.radioPaymentMethodCard);
		
		// The content list is rebuilt and numbered from 1 among this package's stories only. If
		// package 2 holds indexes 5 to 10, its rows read 1) to 6).
		packageContentList.removeAllViews();
		int storyPosition = 1;
		for(int i = 0; i < Constants.payedStoryTitles.length; i++){
			if(Constants.PAYED_STORY_PACKAGES[i] == packageNumber){
				TextView listRow = new TextView(getApplicationContext());
				listRow.setTextColor(getResources().getColor(R.color.dark_green));
				// The + turns the Spanned into plain text, so of the HTML only the non-breaking
				// space survives before the title.
				listRow.setText(Html.fromHtml((storyPosition++) + ")&nbsp;") 
						+ getResources().getString(Constants.payedStoryTitles[i]));
				packageContentList.addView(listRow);
			}
		}
		
		// On Buy Button Click
    	paymentBuyImageView.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
			// Connectivity is checked before leaving for the gateway. With no active connection, a
			// red toast is shown instead. In both cases the overlay is hidden afterwards.
			ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// if internet connection
			if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
				// get selected payment method
				int selectedPaymentMethodId = radioPaymentMethod.getCheckedRadioButtonId();
				// open payment gateway
				_openPaymentGateway(selectedPaymentMethodId, packageNumber);
			}else{
				runOnUiThread(new Runnable() { public void run() {
					Toast toast = Toast.makeText(getApplicationContext(), 
						getApplicationContext().getString(R.string.errorInternetConnection), Toast.LENGTH_LONG);
					TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
					v.setTextColor(getResources().getColor(R.color.red));
					toast.show();
				}});
			}
			// hide dialog
			paymentRelativeLayout.setVisibility(View.GONE);
		}});
    	
		// On Don't Buy Button Click
		paymentDontBuyImageView.setOnClickListener(new View.OnClickListener() { public void onClick(View view) {
			// hide dialog
			paymentRelativeLayout.setVisibility(View.GONE);
		}});
		
	}
	
	// Sets validPromo to true if the current date lies within the promo validity interval
	protected void _checkIfPromoValid(){
		// Both date keys are required. Today is rebuilt as a yyyy-MM-dd string and parsed with the
		// same format, so the time of day is dropped and both ends of the range are inclusive; a
		// promo whose start and end are both today is valid. A date that fails to parse prints a
		// stack trace and leaves validPromo unchanged.
		if(Constants.PROMO.get("promos_valid_from")!=null && Constants.PROMO.get("promos_valid_to")!=null){
		    try{
			    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			    final Calendar calendarInstance = Calendar.getInstance();
			    // Calendar.MONTH counts from zero, hence the +1. Single-digit months and days are
			    // not padded, and SimpleDateFormat still parses them with the same pattern.
			    Date currentDate = sdf.parse(calendarInstance.get(Calendar.YEAR)+"-"+(calendarInstance.get(Calendar.MONTH)+1)+"-"+
			    		calendarInstance.get(Calendar.DAY_OF_MONTH));
			    Date promoValidFrom = sdf.parse(Constants.PROMO.get("promos_valid_from"));
			    Date promoValidTo = sdf.parse(Constants.PROMO.get("promos_valid_to"));
			    if(promoValidFrom.compareTo(currentDate) <= 0 && promoValidTo.compareTo(currentDate) >= 0){
			    	validPromo = true;
			    }
		    }catch(ParseException e){
			    e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Calls the validity check first, because both the title lines and the promo header image are
	 * used only when validPromo is true.
	 */
	protected void _loadPromoData(){
		_checkIfPromoValid();
		// if Promo Data valid -> replace text
		if(validPromo == true){
			if(Constants.PROMO.get("promos_title_line_1")!=null){
				TextView headerLine1TextView = (TextView)findViewById(R.id.headerLine1TextView);
				headerLine1TextView.setText(Constants.PROMO.get("promos_title_line_1"));
			}
			if(Constants.PROMO.get("promos_title_line_2")!=null){
				TextView headerLine2TextView = (TextView)findViewById(R.id.headerLine2TextView);
				headerLine2TextView.setText(Constants.PROMO.get("promos_title_line_2"));
			}
		}
		// Load Payment Header Dialog
		paymentHeaderBg = (ImageView)findViewById(R.id.paymentHeaderBg);
		// At screenHeight 720 the header is 180 px high and round(180/0.17094) = 1053 px wide, and
		// the bitmap is decoded at that same size.
		paymentHeaderBg.getLayoutParams().width = (int)Math.round(screenHeight*0.25/0.17094);
		paymentHeaderBg.getLayoutParams().height = (int)Math.round(screenHeight*0.25);
		// try to load promo bg
		String promoBasePath = Environment.
				getExternalStorageDirectory().toString()+
				Constants.APP_PATH+Constants.PROMO_FOLDER+System.getProperty("file.separator");
		// The path is built before the null check on the key; the condition below rejects a
		// missing key before the file is read.
		String promoFilePath = promoBasePath+Constants.PROMO.get("promos_header_file");
		File promoFile = new File(promoFilePath);
		// The promo image is used only when the stored size text equals the file's byte length
		// written as a decimal string. Otherwise the bundled payment_header drawable is shown.
		if(
			validPromo == true &&
			Constants.PROMO.get("promos_header_file") != null &&
			String.valueOf(promoFile.length()).equals(Constants.PROMO.get("promos_header_file_size"))
		){
			paymentHeaderBg.setImageBitmap(BitmapLoader.loadBitmap(promoFilePath, 
					(int)Math.round(screenHeight*0.25/0.17094), (int)Math.round(screenHeight*0.25)));
			promoDataLoaded = true;
		}else{
			paymentHeaderBg.setImageBitmap(BitmapLoader.loadBitmap(getResources(), R.drawable.payment_header, 
					(int)Math.round(screenHeight*0.25/0.17094), (int)Math.round(screenHeight*0.25)));
		}
	}
	
	/**
	 * The package number and account name are packed into one Base64 value sent as parameter d.
	 * The selected radio id picks the SMS or card page, with any id other than SMS meaning card.
	 * The page is opened in the app's WebBrowser activity under the "url" extra. UTF-8 is always
	 * available on Java, so the empty fallback is not expected to be used.
	 */
	@SuppressLint("NewApi") private void _openPaymentGateway(Integer paymentMethodId, Integer packageNumber){
		// build parameters string
		String params = "pn="+packageNumber+"&gan="+AccountData.getGoogleAccountName(getApplicationContext());
		// base 64 encoding
		String encodedParams = "";
		try{
			encodedParams = Base64.encodeToString(params.getBytes("UTF-8"), Base64.DEFAULT);
		}catch(UnsupportedEncodingException e){ e.printStackTrace(); }
		String gatewayURL;
		if(paymentMethodId==R.id.radioPaymentMethodSms){
			gatewayURL = "https://www.storyshop.example/bp/payment_sms.php?d="+encodedParams;
		}else{
			gatewayURL = "https://www.storyshop.example/bp/payment_card.php?d="+encodedParams;
		}
		Intent intent = new Intent(this, WebBrowser.class);
		intent.putExtra("url", gatewayURL);
        startActivity(intent);
	}
	
	/**
	 * Shows a confirmation with the story title. Any type other than free reads the title from the
	 * paid array, so the index must fit the array that matches the type. Yes starts the download;
	 * on phones the dialog is widened to 80% of the screen width.
	 */
	private void _openDownloadDialog(int storyDownloadNumber, int storyType){
		 // prepare the alert box
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    //  set the title to display
	    builder.setTitle(R.string.downloadStoryConfirm);

	    // inflate the layout
	    View dialogView = getLayoutInflater().inflate(R.layout.dialog_download, null);
	    builder.setView(dialogView);
	    // set the story name in the text view
	    if(storyType==Constants.STORY_TYPE_FREE){
	    	TextView textViewDownloadStoryName = (TextView)dialogView.findViewById(R.id.textViewDownloadStoryName);
	    	textViewDownloadStoryName.setText(getResources().getString(Constants.freeStoryTitlesHtml[storyDownloadNumber]));
	    }else{
	    	TextView textViewDownloadStoryName = (TextView)dialogView.findViewById(R.id.textViewDownloadStoryName);
	    	textViewDownloadStoryName.setText(getResources().getString(Constants.payedStoryTitlesHtml[storyDownloadNumber]));
	    }
	        
	    // add the buttons
	    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialogInterface, int which) {
	    		// The download and its progress dialog are started before this confirmation is
	    		// dismissed.
	    		_openProgressDownloadDialog(storyDownloadNumber, storyType);
	    		dialogInterface.dismiss();
	        }
        });
	    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {}
	    });
	    // create and show the alert dialog
	    AlertDialog dialog = builder.create();
	    dialog.show();
	    if(dialog.getWindow().getAttributes().width == LayoutParams.WRAP_CONTENT && 
			getResources().getBoolean(R.bool.isTablet) == false)
			dialog.getWindow().setLayout((int)(screenWidth*0.8F), LayoutParams.WRAP_CONTENT); 
	}
	
	/**
	 * Deletes the single file for the index in the array chosen by type and shows a green or red
	 * toast with the result. If the file is already gone, no toast is shown, but the downloaded
	 * list is rebuilt in every case.
	 */
	private void _deleteStoryPackage(int storyDownloadNumber, int storyType){
		File storyDeleteFile = new File(Environment.getExternalStorageDirectory().toString()+Constants.APP_PATH+
				(storyType==Constants.STORY_TYPE_FREE?Constants.FREE_STORY_FILENAME[storyDownloadNumber]:Constants.PAYED_STORY_FILENAME[storyDownloadNumber]));
		if(storyDeleteFile.exists()){
			if(storyDeleteFile.delete()){
				Toast toast = Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.errorFileDeleteSuccess), Toast.LENGTH_LONG);
				TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
				v.setTextColor(getResources().getColor(R.color.green));
				toast.show();
			}else{
				Toast toast = Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.errorFileDeleteError), Toast.LENGTH_LONG);
				TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
				v.setTextColor(getResources().getColor(R.color.red));
				toast.show();
			}
		}
		_loadDownloadedStoriesList();
	}
	
	/**
	 * Does nothing while a task reference exists, so only one download runs at a time. The task is
	 * started before its dialog is built. The request carries a Base64 "sn=<filename>" value as
	 * parameter d. The dialog stays indeterminate until doInBackground learns the content length;
	 * cancelling it with back cancels the task, and onCancelled cleans up.
	 */
	@SuppressLint("NewApi") private void _openProgressDownloadDialog(int storyDownloadNumber, int storyType){
		if(_downloadTask != null){
			return;
		}
		_downloadTask = new DownloadTask(storyDownloadNumber, 
				storyType, getBaseContext());
		// build parameters string
		String params = "sn="+(storyType==Constants.STORY_TYPE_FREE?Constants.FREE_STORY_FILENAME[storyDownloadNumber]:
			Constants.PAYED_STORY_FILENAME[storyDownloadNumber]); // download file name
		// base 64 encoding
		String encodedParams = "";
		try{
			encodedParams = Base64.encodeToString(params.getBytes("UTF-8"), Base64.DEFAULT);
		}catch(UnsupportedEncodingException e){ e.printStackTrace(); }
		_downloadTask.execute("https://www.storyshop.example/bp/index.php?d="+encodedParams);
		
		// A dialog left over from an earlier download is reused as is, with its old title and
		// message, and the showing flag is not set again.
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(this);
			// set custom title
			mProgressDialog.setTitle(R.string.downloadFileTitle);
			mProgressDialog.setMessage((storyType==Constants.STORY_TYPE_FREE?getResources().getString(Constants.freeStoryTitles[storyDownloadNumber]):
				getResources().getString(Constants.payedStoryTitles[storyDownloadNumber])));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
		        	if(_downloadTask != null){
						_downloadTask.cancel(true);
					}
		        }
		    });
			// Setting the flag before show also stops the list builders from deleting the file
			// being written.
			isDownloadProgressDialogShowing = true;
			mProgressDialog.show();
		}
	}
	
	// download task
	public class DownloadTask extends AsyncTask<String, Integer, String> {
		/**
		 * The activity's base context, used for connectivity checks, strings and toasts from the
		 * task.
		 */
		private Context context;
		/**
		 * Computed once in the constructor from the same filename arrays the lists check, so a
		 * finished download shows up in them.
		 */
		private String storyDownloadFilePath;
		/**
		 * The server's Content-Length, or -1 when it is not reported. onPostExecute compares it
		 * with the saved file's size.
		 */
		private int fileLength;
		/**
		 * A field rather than a local so the runnables posted to the UI thread can read it. They
		 * read its value at the moment they run, not when they were posted.
		 */
		private long downloadedSize;
		
		public DownloadTask(int storyDownloadNumber, int storyType, Context context){
			this.storyDownloadFilePath = Environment.getExternalStorageDirectory().toString()+Constants.APP_PATH+
				(storyType==Constants.STORY_TYPE_FREE?Constants.FREE_STORY_FILENAME[storyDownloadNumber]:Constants.PAYED_STORY_FILENAME[storyDownloadNumber]);
			this.context = context;
		}
		
		private boolean _isNetworkAvailable() {
		    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}
		
		/**
		 * Runs on the UI thread before the background work. A cancel here leads to onCancelled,
		 * which shows the toast and resets the shared state.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// cancel if there is no internet connection
			checkNetwork(); 
		}
		
		/**
		 * cancel(true) sets isCancelled, which the download loop checks right after each call.
		 */
		protected void checkNetwork(){
			if(!_isNetworkAvailable()) {
				// also called from the download loop: the toast is made on the UI thread
				runOnUiThread(new Runnable() { public void run() {
					Toast toast = Toast.makeText(context, context.getString(R.string.errorInternetConnection), Toast.LENGTH_LONG);
					TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
					v.setTextColor(getResources().getColor(R.color.red));
					toast.show();
				}});
				cancel(true);
			}
		}
		
		/**
		 * Runs on the UI thread instead of onPostExecute once the task is cancelled. It deletes
		 * the partial file, clears the flag and the dialog, and rebuilds the list. It leaves
		 * _downloadTask set, but _changeTabBackground clears it because the flag is now false.
		 */
		@Override
		@SuppressLint("NewApi")
		protected void onCancelled(String result){
			File storyDownloadFile = new File(storyDownloadFilePath);
			if(storyDownloadFile.exists()){
				storyDownloadFile.delete();
			}
			isDownloadProgressDialogShowing = false;
			if(mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
			Toast toast = Toast.makeText(context, context.getString(R.string.errorDownloadCancelled), Toast.LENGTH_LONG);
			TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
			v.setTextColor(getResources().getColor(R.color.yellow));
			toast.show();
			_changeTabBackground();
		}				
		
		/**
		 * Posts device details, checks the response, and saves the body only when its type is
		 * application/zip. Any other body is read as text and returned as the error message, which
		 * onPostExecute shows in a toast. Returns null on success and after cancellation.
		 */
		@SuppressLint("NewApi")
	    @Override
	    protected String doInBackground(String... sUrl) {
		    InputStream input = null;
		    OutputStream output = null;
		    HttpURLConnection connection = null;
		    try {
		        URL url = new URL(sUrl[0]);
		        connection = (HttpURLConnection) url.openConnection();
		        // The body holds the account name, manufacturer, model, SDK level, release name
		        // and, above API level 8, Build.SERIAL; on older devices it sends "0".
		        String postParams = "gan="+AccountData.getGoogleAccountName(context)+
		        		"&ma="+Build.MANUFACTURER+
		        		"&mo="+Build.MODEL+
		        		"&vs="+Build.VERSION.SDK_INT+
		        		"&vr="+Build.VERSION.RELEASE+
		        		"&ds="+(Build.VERSION.SDK_INT>8?Build.SERIAL:"0")
		        		;
		        byte[] postParamsBytes = postParams.getBytes("UTF-8");
		        // Content-Length is the UTF-8 byte count of the body, set before the request
		        // method and connect.
		        connection.setRequestProperty("Content-Length", String.valueOf(postParamsBytes.length));
		        connection.setRequestMethod("POST");
		        connection.setDoOutput(true);
		        connection.connect();
		        OutputStream postOutputStream = connection.getOutputStream();
		        postOutputStream.write(postParamsBytes);
		        // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
		        if (connection.getResponseCode() == -1){
		            return getResources().getString(R.string.errorServerConnection);
		        }else if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
		            // get error message from server
		            return "Server returned HTTP " + connection.getResponseCode()
		                + " " + connection.getResponseMessage();
		        }else if(connection.getContentType().equals("application/zip") == false){
		        	// print error message on screen
		        	return readStream(new BufferedInputStream(connection.getInputStream()));
		        }
		        // download the file
		        input = connection.getInputStream();
		        // The parent folders under APP_PATH are created before the output file is opened.
		        new File(storyDownloadFilePath).getParentFile().mkdirs();
		        output = new FileOutputStream(storyDownloadFilePath);
		        // this will be useful to display download percentage
		        // might be -1: server did not report the length
		        fileLength = connection.getContentLength();
		        // The bar becomes determinate only when the length is known, with its maximum in
		        // KB. A length of 3,145,728 bytes gives 3072.
		        if(fileLength > 0 && mProgressDialog != null){
		        	// set maximum size of the file
		        	runOnUiThread(new Runnable() { public void run() {
		        		try{
		        			mProgressDialog.setIndeterminate(false);
		        			mProgressDialog.setMax(fileLength/1024);
		        			mProgressDialog.setProgressNumberFormat("%1d KB / %2d KB");
		        		}catch(Exception e){}
		        	}});
		        }
		        // The body is copied in 4 KB chunks.
		        byte data[] = new byte[4096];
		        downloadedSize = 0;
		        int count;
		        while ((count = input.read(data)) != -1) {
		            // allow canceling with back button
		            checkNetwork();
		            // A cancelled AsyncTask delivers onCancelled rather than onPostExecute, so
		            // this null is not treated as success.
		            if (isCancelled()){
		                return null;
		            }
		            downloadedSize += count;
		            // publishing the progress....
		            if(fileLength > 0 && mProgressDialog != null){
		            	runOnUiThread(new Runnable() { public void run() {
		            		try{
		            			// publishProgress is called from the posted runnable, and
		            			// onProgressUpdate adds nothing. The dialog's progress is set
		            			// directly in KB.
		            			publishProgress((int)(downloadedSize/1024));
		            			mProgressDialog.setProgress((int)(downloadedSize/1024));
		            		}catch(Exception e){}
		            	}});
		            }
		            output.write(data, 0, count);
		        }
		    }catch (FileNotFoundException e) {
		        File storyDownloadFile = new File(storyDownloadFilePath);
				if(storyDownloadFile.exists()){
					storyDownloadFile.delete();
				}
		        return context.getString(R.string.errorFileNotFound);
		    }catch (IOException e) {
		        File storyDownloadFile = new File(storyDownloadFilePath);
				if(storyDownloadFile.exists()){
					storyDownloadFile.delete();
				}
		        return context.getString(R.string.errorIOException);
		    }catch (Exception e) {
		        File storyDownloadFile = new File(storyDownloadFilePath);
				if(storyDownloadFile.exists()){
					storyDownloadFile.delete();
				}
		        return context.getString(R.string.errorDownloadGeneral);
		    }finally {
		        // Output is closed before input, and close failures are ignored; the connection is
		        // then disconnected in all cases.
		        try {
		            if (output != null){
		                output.close();
		            }
		            if (input != null){
		                input.close();
		            }
		        }catch (IOException ignored) {}
		        if (connection != null){
		            connection.disconnect();
		        }
		    }
		    return null;
	    }
		
		/**
		 * Adds nothing to the base behaviour; progress is shown by setting the dialog directly in
		 * doInBackground.
		 */
		@Override
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	    }
		
		/**
		 * On success, the saved length is checked against Content-Length. If 2,000,000 bytes were
		 * announced and 1,999,000 were saved, the file is deleted and the corrupt message is
		 * shown. With a length of -1 the file is kept here, and the lists later compare it with
		 * the expected size.
		 */
		@Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        File storyDownloadFile = new File(storyDownloadFilePath);
	        if(result == null){
	        	//check size
	        	if(fileLength != -1 && fileLength != storyDownloadFile.length()){
	        		storyDownloadFile.delete();
					Toast toast = Toast.makeText(context, context.getString(R.string.errorDownloadFileCorrupt), Toast.LENGTH_LONG);
					TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
					v.setTextColor(getResources().getColor(R.color.red));
					toast.show();
	        	}else{
	        		Toast toast = Toast.makeText(context, context.getString(R.string.errorDownloadSuccess), Toast.LENGTH_LONG);
		            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
		            v.setTextColor(getResources().getColor(R.color.green));
		            toast.show();
	        	}
	        }else{
	        	// Any returned message means failure, so the file is deleted and the message, for
	        	// example the server's own text, is shown in red.
	        	storyDownloadFile.delete();
	        	Toast toast = Toast.makeText(context, result, Toast.LENGTH_LONG);
	            TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
	            v.setTextColor(getResources().getColor(R.color.red));
	            toast.show();
	        }
	        // Clearing the flag before _changeTabBackground lets that call drop _downloadTask, so
	        // a new download can start.
	        isDownloadProgressDialogShowing = false;
	        if(mProgressDialog != null && mProgressDialog.isShowing()){
        		mProgressDialog.dismiss();
	        }
	        mProgressDialog = null;
	        _changeTabBackground();
	    }
	}
	
	// reads server text output
	public static String readStream(InputStream is) throws IOException {
	  StringBuilder sb = new StringBuilder();
	  BufferedReader r = new BufferedReader(new InputStreamReader(is),1000);
	  for (String line = r.readLine(); line != null; line =r.readLine()){
		  sb.append(line);
	  }
	  is.close();
	  return sb.toString();
	}
}
