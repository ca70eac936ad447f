/*
 * Shows one illustrated story as a curling two-page book, with looping background music, per-page
 * voice narration, an auto-play mode that turns the page when narration ends, and a sleep mode
 * that covers the screen. The story is chosen through static state set before the activity starts:
 * setStoryId fixes the id and page count, and currentPageIndex tracks the page across instances.
 * Page images and voice files are read from the StoriesManager cache folder by names built from
 * the story id and page number, and every page turn goes through _updatePageIndex and then
 * _changeVoiceSound. Toggle buttons set a flag, store most flags through _updateSetting, swap the
 * paired on/off icons and then apply the change to the players. Leaving the story updates a
 * rating-prompt counter, stops sound, deletes the cache folder and finishes.
 */
package ro.peldetor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import fi.harism.curl.CurlPage;
import fi.harism.curl.CurlView;

import java.io.File;
import java.io.IOException;

public class Stories extends Activity {
	
	/**
	 * Static so that setStoryId can fix it before the activity exists; setStoryId keeps it in
	 * 1..(free + paid story count).
	 */
	private static int storyId = 1;
	/**
	 * Page count reported to the curl view and the upper bound for currentPageIndex; it stays 0
	 * until setStoryId receives an id from 1 to 23.
	 */
	private static int pageCount = 0;
	/**
	 * Static, so it outlives this activity instance and onCreate hands it to the curl view as the
	 * starting index; it moves by one per turn in _updatePageIndex, and 0 and pageCount are the
	 * two ends where the top buttons are hidden.
	 */
	protected static int currentPageIndex = 0;
	
	private CurlView mCurlView;
	
	/**
	 * Feature flags; onCreate loads all but sleepOn from the settings database, and
	 * onRestoreInstanceState then overrides all five with saved instance values.
	 */
	private boolean musicOn = true;
	private boolean voiceOn = true;
	private boolean playOn = false;
	private boolean sleepOn = false;
	private boolean showTopButtons = true;
    
	/**
	 * Recreated by _initBackgroundSound whenever music must play again, because a stopped
	 * MediaPlayer cannot start without being prepared again.
	 */
	private MediaPlayer backgroundSound;
	/**
	 * One player is reused for every page: _changeVoiceSound resets it and loads the next page's
	 * file.
	 */
	private MediaPlayer voiceSound;
	
	private DatabaseHandlerSettings db;
	
	private ImageView imageViewBackToMenu;
	private ImageView imageViewMusicOn;
	private ImageView imageViewMusicOff;
	private ImageView imageViewVoiceOn;
	private ImageView imageViewVoiceOff;
	private ImageView imageViewPlayOn;
	private ImageView imageViewPlayOff;
	private ImageView imageViewSleep;
	private ImageView imageViewSleepOn;
	private ImageView imageViewSleepOff;
	private ImageView imageViewHide;
	private ImageView imageViewShow;
	private ImageView imageViewBackward;
	private ImageView imageViewForward;
	private RelativeLayout topButtonsContainerLayout;
	private RelativeLayout topButtonsContainer;
	private Animation topButtonsContainerAnimation;
	private AnimationSet topButtonsContainerAnimationSetUp;
	private AnimationSet topButtonsContainerAnimationSetDown;
	
	/**
	 * Screen size in pixels, used to scale the sleep overlay bitmap.
	 */
	private int screenWidth;
	private int screenHeight;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stories);
        
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Runs before anything reads the cache, so only files of the current story remain there.
        _clearOtherStoriesCacheFiles();
        
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        
        // Settings must be loaded before the players and icon updates below read the flags.
        db = new DatabaseHandlerSettings(getApplicationContext());
        _loadSavedSettings();
        
        imageViewBackToMenu = (ImageView) findViewById(R.id.imageViewBackToMenu);
        imageViewMusicOn = (ImageView) findViewById(R.id.imageViewMusicOn);
        imageViewMusicOff = (ImageView) findViewById(R.id.imageViewMusicOff);
        imageViewVoiceOn = (ImageView) findViewById(R.id.imageViewVoiceOn);
        imageViewVoiceOff = (ImageView) findViewById(R.id.imageViewVoiceOff);
        imageViewPlayOn = (ImageView) findViewById(R.id.imageViewPlayOn);
        imageViewPlayOff = (ImageView) findViewById(R.id.imageViewPlayOff);
        imageViewSleepOn = (ImageView) findViewById(R.id.imageViewSleepOn);
        imageViewSleepOff = (ImageView) findViewById(R.id.imageViewSleepOff);
        imageViewHide = (ImageView) findViewById(R.id.imageViewHide);
        imageViewShow = (ImageView) findViewById(R.id.imageViewShow);

        topButtonsContainerLayout = (RelativeLayout) findViewById(R.id.topButtonsContainerLayout);
        topButtonsContainer = (RelativeLayout) findViewById(R.id.topButtonsContainer);

        imageViewBackward = (ImageView) findViewById(R.id.imageViewBackward);
        imageViewForward = (ImageView) findViewById(R.id.imageViewForward);
        imageViewSleep = (ImageView) findViewById(R.id.imageViewSleep);
        
        mCurlView = (CurlView) findViewById(R.id.curl);
        mCurlView.setPageProvider(new PageProvider());
        mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
        mCurlView.setMargins(0.0f, 0.0f, 0.0f, 0.0f);
        // Starts at whatever index the static field already holds.
        mCurlView.setCurrentIndex(currentPageIndex);
        
        _checkShowTopMenu();
        
        _initBackgroundSound();
        // Created empty here because _changeVoiceSound resets it and sets the page file as its
        // source.
        voiceSound = new MediaPlayer();
        _changeVoiceSound();
        
        imageViewMusicOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        _updateSetting("musicOn", false);
		        _changeMusicIconState();
		        
		        Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.storiesMusicOff),
                        Toast.LENGTH_SHORT).show();
		        
		        _updateBackgroundSoundState();
			}
        });
        
        imageViewMusicOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        _updateSetting("musicOn", true);
		        _changeMusicIconState();
		        
		        Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.storiesMusicOn),
                        Toast.LENGTH_SHORT).show();
		        
		        _updateBackgroundSoundState();
			}
        });
        
        imageViewBackToMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_exitStory();
			}
        });
        
        imageViewPlayOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    _setPlayMode(false);
			}
        });
        
        imageViewPlayOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    _setPlayMode(true);
			}
        });
        
        imageViewVoiceOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        _updateSetting("voiceOn", false);
		        _changeVoiceIconState();
		        
		        Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.storiesVoiceOff),
                        Toast.LENGTH_SHORT).show();
		        
		        _updateVoiceSoundState();
		        
		        // Voice is now off, so _updatePlayState switches play mode off and returns false;
		        // the icon is refreshed and the user is told that play stopped.
		        if (playOn && !_updatePlayState()) {
		        	_changePlayIconState();
		        
			        Toast.makeText(getApplicationContext(),
	                        getResources().getString(R.string.storiesPlayOff),
	                        Toast.LENGTH_SHORT).show();
		        }
			}
        });
        
        imageViewVoiceOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        _updateSetting("voiceOn", true);
		        _changeVoiceIconState();
		        
		        Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.storiesVoiceOn),
                        Toast.LENGTH_SHORT).show();
		        
		        _updateVoiceSoundState();
			}
        });
        
        // Sleep state lives only in the field and the instance state; _updateSetting writes no
        // database entry for it.
        imageViewSleepOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        _updateSetting("sleepOn", false);
		        _updateSleepState();
			}
        });
        
        imageViewSleepOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        _updateSetting("sleepOn", true);
		        _updateSleepState();
			}
        });
        
        topButtonsContainerAnimationSetUp = new AnimationSet(true);
        // Slides the button strip up by 0.46667 of its own height in 250 ms; the container leaves
        // the layout and the choice is stored only when the slide ends.
        topButtonsContainerAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, 
        		Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.46667f);
        topButtonsContainerAnimation.setDuration(250);
        topButtonsContainerAnimationSetUp.addAnimation(topButtonsContainerAnimation);
        topButtonsContainerAnimationSetUp.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				topButtonsContainer.setVisibility(View.GONE);
				imageViewHide.setVisibility(View.INVISIBLE);
				imageViewShow.setVisibility(View.VISIBLE);
				
				_updateSetting("showTopButtons", false);
			}
        });
        
        topButtonsContainerAnimationSetDown = new AnimationSet(true);
        // Reverse slide: the container becomes visible as soon as the animation starts, so it is
        // seen moving back into place.
        topButtonsContainerAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, 
        		Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.46667f, Animation.RELATIVE_TO_SELF, 0);
        topButtonsContainerAnimation.setDuration(250);
        topButtonsContainerAnimationSetDown.addAnimation(topButtonsContainerAnimation);
        topButtonsContainerAnimationSetDown.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				topButtonsContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imageViewShow.setVisibility(View.INVISIBLE);
				imageViewHide.setVisibility(View.VISIBLE);
				
				_updateSetting("showTopButtons", true);
			}
        });
        
        imageViewHide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topButtonsContainerLayout.startAnimation(topButtonsContainerAnimationSetUp);
			}
        });
        
        imageViewShow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topButtonsContainerLayout.startAnimation(topButtonsContainerAnimationSetDown);
			}
        });
        
        // The backward arrow passes false and the forward arrow true; _changeStoryPage treats true
        // as the next page.
        imageViewBackward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        _changeStoryPage(false);
		        
			}
        });
        
        imageViewForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        _changeStoryPage(true);
		        
			}
        });
        
        // Counted once for each onCreate of this activity.
        _countStoryOpening();
    }
    
    /**
     * Reads the per-story counter stored under STORY_<id>_DISPLAY_CNT, starting from 0 if it is
     * absent, and writes it back plus one; a stored "4" becomes "5". A non-numeric stored value
     * makes Integer.parseInt throw NumberFormatException.
     */
    private void _countStoryOpening() {
    	int storyOpenCnt = 0;
        Settings storyOpenCntSettings = db.getSettingByName("STORY_" + storyId + "_DISPLAY_CNT");
        
        if(storyOpenCntSettings != null) {
        	storyOpenCnt = Integer.parseInt(storyOpenCntSettings.getSettingValue());
        }
        
        db.replaceSetting(new Settings("STORY_" + storyId + "_DISPLAY_CNT", String.valueOf(++storyOpenCnt)));
    }
    
    /**
     * Sets the field named by settingName and writes it under its upper-case key, except sleepOn,
     * which only changes the field; an unknown name changes nothing. settingValue must not be
     * null, because toString is called on it.
     */
    protected void _updateSetting(String settingName, Boolean settingValue) {
        if(settingName.equals("musicOn")) {
        	musicOn = settingValue;
        	db.replaceSetting(new Settings("MUSIC_ON", settingValue.toString()));
        }
        if(settingName.equals("voiceOn")) {
        	voiceOn = settingValue;
        	db.replaceSetting(new Settings("VOICE_ON", settingValue.toString()));
        }
        if(settingName.equals("playOn")) {
        	playOn = settingValue;
        	db.replaceSetting(new Settings("PLAY_ON", settingValue.toString()));
        }
        if(settingName.equals("sleepOn")) {
        	sleepOn = settingValue;
        }
        if(settingName.equals("showTopButtons")) {
        	showTopButtons = settingValue;
        	db.replaceSetting(new Settings("SHOW_TOP_BUTTONS", settingValue.toString()));
        }
    }
    
    /**
     * Only keys present in the database override the field defaults; Boolean.parseBoolean yields
     * false for any text other than "true" in any letter case.
     */
    protected void _loadSavedSettings() {
        Settings musicOnSetting = db.getSettingByName("MUSIC_ON");
        if(musicOnSetting != null) {
        	musicOn = Boolean.parseBoolean(musicOnSetting.getSettingValue());
        }
        Settings voiceOnSetting = db.getSettingByName("VOICE_ON");
        if(voiceOnSetting != null) {
        	voiceOn = Boolean.parseBoolean(voiceOnSetting.getSettingValue());
        }
        Settings playOnSetting = db.getSettingByName("PLAY_ON");
        if(playOnSetting != null) {
        	playOn = Boolean.parseBoolean(playOnSetting.getSettingValue());
        }
        Settings showTopButtonsSetting = db.getSettingByName("SHOW_TOP_BUTTONS");
        if(showTopButtonsSetting != null) {
        	showTopButtons = Boolean.parseBoolean(showTopButtonsSetting.getSettingValue());
        }
    }
    
    /**
     * Must run before the activity is created, since onCreate and the page provider read storyId
     * and pageCount. An id outside 1..(free + paid count) stores 1, but the switch reads the
     * argument, so such an id leaves pageCount at its previous value. Example: setStoryId(17)
     * stores 17 and 34 pages.
     */
    public static void setStoryId(int storyId){
		if (storyId > 0 && storyId <= Constants.FREE_STORY_FILENAME.length + Constants.PAYED_STORY_FILENAME.length) {
			Stories.storyId = storyId;
		}
		else {
			Stories.storyId = 1;
		}
		
		switch(storyId) {
		case 1:
			pageCount = 26;
			break;
		case 2:
			pageCount = 20;
			break;
		case 3:
			pageCount = 19;
			break;
		case 4:
			pageCount = 23;
			break;
		case 5:
			pageCount = 22;
			break;
		case 6:
			pageCount = 17;
			break;
		case 7:
			pageCount = 24;
			break;
		case 8:
			pageCount = 22;
			break;
		case 9:
			pageCount = 27;
			break;
		case 10:
			pageCount = 26;
			break;
		case 11:
			pageCount = 27;
			break;
		case 12:
			pageCount = 21;
			break;
		case 13:
			pageCount = 29;
			break;
		case 14:
			pageCount = 28;
			break;
		case 15:
			pageCount = 28;
			break;
		case 16:
			pageCount = 30;
			break;
		case 17:
			pageCount = 34;
			break;
		case 18:
			pageCount = 29;
			break;
		case 19:
			pageCount = 27;
			break;
		case 20:
			pageCount = 27;
			break;
		case 21:
			pageCount = 23;
			break;
		case 22:
			pageCount = 38;
			break;
		case 23:
			pageCount = 35;
			break;
		default:
			break;
		}
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // All five flags are kept across recreation; sleepOn has no database entry, so this is its
        // only copy.
        outState.putBoolean("musicOn", musicOn);
        outState.putBoolean("voiceOn", voiceOn);
        outState.putBoolean("playOn", playOn);
        outState.putBoolean("sleepOn", sleepOn);
        outState.putBoolean("showTopButtons", showTopButtons);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate has loaded the database values, so these values win; onResume then
        // redraws the icons and restarts sound from them.
        super.onRestoreInstanceState(savedInstanceState);
        
        musicOn = savedInstanceState.getBoolean("musicOn");
        voiceOn = savedInstanceState.getBoolean("voiceOn");
        playOn = savedInstanceState.getBoolean("playOn");
        sleepOn = savedInstanceState.getBoolean("sleepOn");
        showTopButtons = savedInstanceState.getBoolean("showTopButtons");
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Both players are stopped, then released; backgroundSound is checked for null, while
		// voiceSound was always created in onCreate.
		_stopBackgroundSound();
		_stopVoiceSound();
		if (backgroundSound != null) {
			backgroundSound.release();
		}
		voiceSound.release();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		_stopBackgroundSound();
		_stopVoiceSound();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		_stopBackgroundSound();
		_stopVoiceSound();
		
		// The curl view must be paused and resumed together with the activity.
		mCurlView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		_changeMusicIconState();
		_changeVoiceIconState();
		_changePlayIconState();
		_changeSleepIconState();
		_checkShowTopMenu();
		
		_updateBackgroundSoundState();
		_updateVoiceSoundState();
		
		// The overlay bitmap is decoded only once per instance, so after recreation it is loaded
		// again here.
		if (sleepOn) {
			_loadSleepImage();
			imageViewSleep.setVisibility(View.VISIBLE);
		}
		
		mCurlView.onResume();
	}
    
    @Override
    public void onBackPressed() {
        // In sleep mode the back key only leaves sleep mode; otherwise default back handling runs
        // and _exitStory updates the counters, clears the cache and finishes.
        if (sleepOn) {
        	_updateSetting("sleepOn", false);
	        _updateSleepState();
        }
        else {
	        super.onBackPressed();
	        _exitStory();
        }
    }
    
    /**
     * Counts exits toward the rate dialog. When the period setting is missing, it is stored with
     * the default 10 and the counter is saved unchanged. Once the period is stored, a counter
     * equal to it asks MainMenu to show the dialog and restarts at 0; any other value grows by
     * one. Example: period 10, counter 10 gives the dialog and saves 0; counter 3 saves 4.
     */
    private void _exitStory() {
    	Integer countStoriesDisplayLikeRate = 0;
    	Integer showLikeRateDialogPeriod = 10;
    	
        Settings countStoriesDisplayLikeRateSetting = db.getSettingByName("COUNT_STORIES_DISPLAY_LIKE_RATE");
        Settings showLikeRateDialogPeriodSetting = db.getSettingByName("SHOW_LIKE_RATE_DIALOG_PERIOD");
        
        if(countStoriesDisplayLikeRateSetting != null) {
        	countStoriesDisplayLikeRate = Integer.parseInt(countStoriesDisplayLikeRateSetting.getSettingValue());
        }
        if(showLikeRateDialogPeriodSetting != null) {
        	showLikeRateDialogPeriod = Integer.parseInt(showLikeRateDialogPeriodSetting.getSettingValue());
            if (countStoriesDisplayLikeRate == showLikeRateDialogPeriod) {
            	MainMenu.showLikeRateDialogOnResume();
            	countStoriesDisplayLikeRate = 0;
            }
            else {
            	countStoriesDisplayLikeRate++;
            }
        }
        else {
        	db.replaceSetting(new Settings("SHOW_LIKE_RATE_DIALOG_PERIOD", showLikeRateDialogPeriod.toString()));
        }
        
        db.replaceSetting(new Settings("COUNT_STORIES_DISPLAY_LIKE_RATE", countStoriesDisplayLikeRate.toString()));
        
        _stopBackgroundSound();
        _stopVoiceSound();
        
        // Removes the extracted page images and voice files of this story from the cache folder.
        _clearCacheFolder();
        
        finish();
    }
	
	/**
	 * toLeft true moves one page forward, false one page back. The curl view index is held within
	 * 0..pageCount, but _updatePageIndex still steps currentPageIndex, so stepping past either end
	 * exits the story. Narration then switches to the new page.
	 */
	private void _changeStoryPage(Boolean toLeft) {
        if (!toLeft) {
            if (mCurlView.getCurrentIndex() > 0) {
                mCurlView.setCurrentIndex(mCurlView.getCurrentIndex()-1);
            }
       		_updatePageIndex(CurlPage.SIDE_FRONT);
        }
        if (toLeft) {
            if (mCurlView.getCurrentIndex() < pageCount) {
            	mCurlView.setCurrentIndex(mCurlView.getCurrentIndex()+1);
            }
       		_updatePageIndex(CurlPage.SIDE_BACK);
        }
        
        _changeVoiceSound();
	}
    
    private void _initBackgroundSound() {
    	// the stopped player this one replaces is released first
    	if (backgroundSound != null) {
    		backgroundSound.release();
    	}
    	backgroundSound = MediaPlayer.create(Stories.this, R.raw.story_background_sound);
    	// 1 - log(25)/log(100) is about 1 - 0.699 = 0.301, applied to both channels.
    	float volume = (float) (1 - Math.log(25) / Math.log(100));
    	backgroundSound.setVolume(volume, volume);
    	backgroundSound.setLooping(true);
    	
    	if (musicOn) {
    		backgroundSound.start();
    	}
    }
    
    private void _updateBackgroundSoundState() {
    	if (musicOn) {
    		// Music that should play but is not playing is rebuilt rather than restarted, since a
    		// stopped player needs preparing again.
    		if (!backgroundSound.isPlaying()) {
    			_initBackgroundSound();
    		}
    	}
    	else {
    		_stopBackgroundSound();
    	}
    }
    
    private void _stopBackgroundSound() {
    	if (backgroundSound != null){
	    	if (backgroundSound.isPlaying()) {
	    		backgroundSound.stop();
	    	}
    	}
    }
    
    /**
     * Only acts while voice is on. It stops any narration, resets the player and, when
     * currentPageIndex is 1..pageCount-1, prepares b<story>a<page-1>.mp3 from the cache
     * asynchronously; the prepared listener starts it and lets _updatePlayState decide on
     * auto-advance. Example: storyId 3 and currentPageIndex 5 give b03a04.mp3. A missing file
     * leaves the player reset and silent, and player errors are only logged.
     */
    private void _changeVoiceSound(){
		if (voiceOn) {
			try {
	    		if (voiceSound instanceof MediaPlayer && voiceSound.isPlaying()) {
	    			voiceSound.stop();
	    		}
	    		// A player that finished or is still preparing another page's voice takes a new
	    		// source only after a reset.
	    		voiceSound.reset();
	    		
	    		// The voice file number is one less than the page index.
	    		int pageIndex = currentPageIndex-1;
	    		if (pageIndex >= 0 && pageIndex < pageCount-1) {
					String pageSoundPath = StoriesManager._cacheFolderPath() + "b" + String.format("%02d",storyId) + "a" + String.format("%02d",pageIndex) + ".mp3" ;
					File pageSoundPathFile  = new File(pageSoundPath);
					if(pageSoundPathFile.exists()){
						voiceSound.setDataSource(pageSoundPath);
						voiceSound.prepareAsync();
					}
		    		
		    		voiceSound.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
		    		    @Override
		    		    public void onPrepared(MediaPlayer mp) {
		    				voiceSound.start();
		    				
		    				_updatePlayState();
		    		    }
		    		});
	    		}
			} 
			catch (IllegalArgumentException e) {Log.e("changeVoiceSound", e.toString());} 
			catch (SecurityException e) {Log.e("changeVoiceSound", e.toString());}
			catch (IllegalStateException e) {Log.e("changeVoiceSound", e.toString());}
			catch (IOException e) {Log.e("changeVoiceSound", e.toString());}
	    }
	}
    
    private void _updateVoiceSoundState() {
    	if (voiceOn) {
    		_changeVoiceSound();
    	}
    	else {
    		_stopVoiceSound();
    	}
    }
    
    private void _stopVoiceSound() {
    	// instanceof is false for null, so this also serves as the null check.
    	if (voiceSound instanceof MediaPlayer) {
    		if (voiceSound.isPlaying()) {
    			voiceSound.stop();
    		}
    	}
    }
    
    /**
     * Returns true while auto-play stays on. If narration is playing, a completion listener resets
     * the player and turns to the next page 500 ms after the voice ends; if nothing is playing,
     * the page turns at once. When play or voice is off, or the player is null, play mode is
     * switched off and stored, the icon updated, the completion listener removed and false
     * returned.
     */
    private boolean _updatePlayState() {
    	boolean result = true;
    	
    	if (playOn && voiceOn && voiceSound instanceof MediaPlayer) {
    		if (voiceSound.isPlaying()) {
    	    	voiceSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
		    	    public void onCompletion(MediaPlayer mp) {
						voiceSound.reset();
						// new Handler() binds to the looper of the thread running onCompletion;
						// the page turn follows 500 ms after the narration ends.
						Handler handler = new Handler();
						Runnable runnable = new Runnable() {
						    @Override
						    public void run() {
						        _changeStoryPage(true);
						    }
						};
						handler.postDelayed(runnable, 500);
					}
		    	});
			}
			else {
				// No narration is playing at this moment, so the page turns without waiting.
				_changeStoryPage(true);
			}
    	}
    	else {
    		_updateSetting("playOn", false);
            _changePlayIconState();
            
			if (voiceSound instanceof MediaPlayer) {
	    		voiceSound.setOnCompletionListener(null);
			}
            
            result = false;
    	}
    	
    	return result;
    }
    
    /**
     * Redraws the sleep icons and hides or shows the full-screen overlay. Turning sleep on also
     * turns play mode on, so the story keeps advancing under the overlay, and _updatePageIndex
     * exits the story once the last page is reached.
     */
    private void _updateSleepState() {
    	_changeSleepIconState();
        
        if (!sleepOn) {
            imageViewSleep.setVisibility(View.INVISIBLE);

            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.storiesSleepOff),
                    Toast.LENGTH_SHORT).show();
        }
        else {
        	_loadSleepImage();
        	imageViewSleep.setVisibility(View.VISIBLE);

            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.storiesSleepOn),
                    Toast.LENGTH_SHORT).show();
            
            _setPlayMode(true);
        }
    }
    
    /**
     * Decodes the overlay at screen size only when the view has no drawable yet; tapping the
     * overlay leaves sleep mode, as the back key does.
     */
    private void _loadSleepImage() {
    	if (imageViewSleep.getDrawable() == null) {
	    	Bitmap firstPage = BitmapLoader.loadBitmap(getResources(), R.drawable.background_sleep, screenWidth, screenHeight);
	    	imageViewSleep.setImageBitmap(firstPage);
	    	
	    	imageViewSleep.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        _updateSetting("sleepOn", false);
			        _updateSleepState();
				}
	        });
    	}
    }
    
    /**
     * With mode false, play is stored off first, so _updatePlayState returns false and the
     * play-off message shows. With mode true, voice is forced on first, because auto-play waits on
     * narration; a true result confirms play on, and false shows the voice info message. If no
     * narration is playing at that moment, the page turns at once.
     */
    private void _setPlayMode(boolean mode) {
	    _updateSetting("playOn", mode);
	    
	    if (!mode) {
	    	if (!_updatePlayState()) {
		        _changePlayIconState();
		        
				Toast.makeText(getApplicationContext(),
		                getResources().getString(R.string.storiesPlayOff),
		                Toast.LENGTH_SHORT).show();
	    	}
	    	else {
	    		Toast.makeText(getApplicationContext(),
		                getResources().getString(R.string.storiesPlayOffError),
		                Toast.LENGTH_SHORT).show();
	    	}
	    }
	    else {
	    	if (!voiceOn) {
		    	_updateSetting("voiceOn", true);
		        _changeVoiceIconState();
		        
		        Toast.makeText(getApplicationContext(),
		                getResources().getString(R.string.storiesVoiceOn),
		                Toast.LENGTH_SHORT).show();
		        
		        _updateVoiceSoundState();
	    	}
	    	
	    	if (_updatePlayState()) {
	    		_changePlayIconState();
		        
				Toast.makeText(getApplicationContext(),
		                getResources().getString(R.string.storiesPlayOn),
		                Toast.LENGTH_SHORT).show();
	    	}
	    	else {
	    		Toast.makeText(getApplicationContext(),
		                getResources().getString(R.string.storiesVoiceOnInfo),
		                Toast.LENGTH_LONG).show();
	    	}
	    }
    }
    
    /**
     * Each icon pair shows exactly one of its two views for the current flag; runOnUiThread runs
     * the change at once on the UI thread or posts it there from any other thread.
     */
    private void _changeMusicIconState() {
    	runOnUiThread(new Runnable() {
	        public void run() {
	        	if (musicOn) {
		        	imageViewMusicOff.setVisibility(View.INVISIBLE);
		        	imageViewMusicOn.setVisibility(View.VISIBLE);
	        	}
	        	else {
		        	imageViewMusicOn.setVisibility(View.INVISIBLE);
		        	imageViewMusicOff.setVisibility(View.VISIBLE);
	        	}
	        }
    	});
    }
    
    private void _changeVoiceIconState() {
    	runOnUiThread(new Runnable() {
	        public void run() {
	        	if (voiceOn) {
	            	imageViewVoiceOff.setVisibility(View.INVISIBLE);
	            	imageViewVoiceOn.setVisibility(View.VISIBLE);
	        	}
	        	else {
	            	imageViewVoiceOn.setVisibility(View.INVISIBLE);
	            	imageViewVoiceOff.setVisibility(View.VISIBLE);
	        	}
	        }
    	});
    }
    
    private void _changePlayIconState() {
    	runOnUiThread(new Runnable() {
	        public void run() {
	        	if (playOn) {
		        	imageViewPlayOff.setVisibility(View.INVISIBLE);
		        	imageViewPlayOn.setVisibility(View.VISIBLE);
	        	}
	        	else {
		        	imageViewPlayOn.setVisibility(View.INVISIBLE);
		        	imageViewPlayOff.setVisibility(View.VISIBLE);
	        	}
	        }
    	});
    }
    
    private void _changeSleepIconState() {
    	runOnUiThread(new Runnable() {
	        public void run() {
	        	if (sleepOn) {
		        	imageViewSleepOff.setVisibility(View.INVISIBLE);
		        	imageViewSleepOn.setVisibility(View.VISIBLE);
	        	}
	        	else {
		        	imageViewSleepOn.setVisibility(View.INVISIBLE);
		        	imageViewSleepOff.setVisibility(View.VISIBLE);
	        	}
	        }
    	});
    }
    
    /**
     * SIDE_FRONT steps back, SIDE_BACK forward, and any other state leaves the index unchanged.
     * With sleep on, reaching index pageCount shows an exit notice, then 3000 ms later tells
     * MainMenu to finish on resume and exits the story. An index outside 0..pageCount exits at
     * once: with pageCount 26, stepping from 26 to 27 exits.
     */
    private void _updatePageIndex(int curlState) {
		if(curlState == CurlPage.SIDE_FRONT) { currentPageIndex--; }
		else if(curlState == CurlPage.SIDE_BACK) { currentPageIndex++; }

		if(currentPageIndex == pageCount && sleepOn) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.applicationExitInfo),
                    Toast.LENGTH_LONG).show();
            
    		Handler handler = new Handler();			
			Runnable exitRunnable = new Runnable() {
			    @Override
			    public void run() {
			    	MainMenu.finishOnResume();
			    	_exitStory();
			    }
			};
			handler.postDelayed(exitRunnable, 3000);
		}

		if(currentPageIndex >= 0 && currentPageIndex <= pageCount) {
			_checkShowTopMenu();
		}
		else {
			_exitStory();
		}
    }
    
    private void _clearCacheFolder() {
    	StoriesManager._DeleteRecursive(new File(StoriesManager._cacheFolderPath()));
    }
    
    /**
     * Deletes each direct entry of the cache folder whose name does not start with "b" plus the
     * two-digit story id: for storyId 3, b03p00f.jpg stays and b12a04.mp3 goes. listFiles returns
     * null for a missing folder, and then nothing is deleted.
     */
    private void _clearOtherStoriesCacheFiles() {
		File unzipFolder = new File(StoriesManager._cacheFolderPath());
		if (unzipFolder != null && unzipFolder.listFiles() != null) {
			for (File child : unzipFolder.listFiles()) {
				if (!child.getName().startsWith("b" + String.format("%02d",storyId))) {
					child.delete();
				}
			}
		}
    }
    
    /**
     * At index 0 and at index pageCount the strip and both of its toggles are hidden; on inner
     * pages the strip follows showTopButtons, with only one of hide and show visible.
     */
    private void _checkShowTopMenu() {
    	runOnUiThread(new Runnable() {
	        public void run() {
				if (currentPageIndex != 0 && currentPageIndex != pageCount) {
					if (showTopButtons) {
			        	topButtonsContainer.setVisibility(View.VISIBLE);
						imageViewHide.setVisibility(View.VISIBLE);
						imageViewShow.setVisibility(View.INVISIBLE);
					}
					else {
			        	topButtonsContainer.setVisibility(View.GONE);
						imageViewHide.setVisibility(View.INVISIBLE);
						imageViewShow.setVisibility(View.VISIBLE);
					}
				}
				else {
		        	topButtonsContainer.setVisibility(View.GONE);
					imageViewHide.setVisibility(View.INVISIBLE);
					imageViewShow.setVisibility(View.INVISIBLE);
				}
	        }
    	});
    }
    
    /**
     * Supplies the curl view with page textures read from the cache and reports turned pages back
     * to the activity.
     */
    private class PageProvider implements CurlView.PageProvider {
        
		@Override
        public int getPageCount() {
            return pageCount;
        }
        
		/**
		 * Holds the bitmap built most recently; each loadBitmap call replaces it.
		 */
		private Bitmap pageBitmap;
		
        /**
         * Builds an opaque black width×height bitmap and draws the image file over it. margin and
         * border are both 0, so the bounds cover the whole bitmap: 800×600 gives Rect(0,0,800,600)
         * with imageX and imageY 0, and the grey rectangle shows only where the image is
         * transparent.
         */
        private Bitmap loadBitmap(int width, int height, String pathName) {
            pageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pageBitmap.eraseColor(0xFF000000);

            Canvas curCanvas = new Canvas(pageBitmap);
            Drawable pageDrawable = Drawable.createFromPath(pathName);
            
            int margin = 0;
            int border = 0;
            Rect pageBounds = new Rect(margin, margin, width - margin, height - margin);
            
            int imageWidth = pageBounds.width();
            int imageHeight = pageBounds.height();
            int imageX = (pageBounds.width() - imageWidth) / 2;
            int imageY = (pageBounds.height() - imageHeight) / 2;
            
            pageBounds.left += imageX - border;
            pageBounds.right = pageBounds.left + imageWidth + border + border;
            pageBounds.top += imageY - border;
            pageBounds.bottom = pageBounds.top + imageHeight + border + border;
            
            Paint borderPaint = new Paint();
            borderPaint.setColor(0xffc0c0c0);
            curCanvas.drawRect(pageBounds, borderPaint);
            
            pageBounds.left += border;
            pageBounds.right -= border;
            pageBounds.top += border;
            pageBounds.bottom -= border;
            
            pageDrawable.setBounds(pageBounds);
            pageDrawable.draw(curCanvas);
            
            return pageBitmap;
        }
        
		/**
		 * index is the curl view's page index, and each side has its own file: for storyId 3 and
		 * index 7 they are b03p07f.jpg and b03p07s.jpg. Only IllegalArgumentException is caught,
		 * which Bitmap.createBitmap throws for a zero width or height.
		 */
		@Override
        public void updatePage(CurlPage page, int width, int height, int index, int curlState) {
        	try{
            	String frontPageId = StoriesManager._cacheFolderPath() + "b" + String.format("%02d",storyId) + "p" + String.format("%02d",index) + "f.jpg";
                Bitmap frontPageBitmap = loadBitmap(width, height, frontPageId);
                page.setTexture(frontPageBitmap, CurlPage.SIDE_FRONT);
                
            	String backPageId = StoriesManager._cacheFolderPath() + "b" + String.format("%02d",storyId) + "p" + String.format("%02d",index) + "s.jpg";
                Bitmap backPageBitmap = loadBitmap(width, height, backPageId);
                // back side is mirrored horizontally so it reads correctly when the page is turned
        		Matrix matrix = new Matrix();
        		matrix.preScale(-1, 1);
        		Bitmap mirroredBitmap = Bitmap.createBitmap(backPageBitmap, 0, 0, backPageBitmap.getWidth(), backPageBitmap.getHeight(),
        				matrix, false);
                page.setTexture(mirroredBitmap, CurlPage.SIDE_BACK);
        	}
        	catch (IllegalArgumentException e) {Log.e("updatePage", e.toString());}
			
        }
        
        
        /**
         * Called by the curl view after a turn, with the side that was turned; it keeps
         * currentPageIndex in step and switches narration to the new page.
         */
        @Override
        public void pageUpdated(int curlState) {
			_updatePageIndex(curlState);
			_changeVoiceSound();
        }
    }
}
