/*
 * Shows a title and an HTML-formatted body, taken from the intent extras "textDisplayTitle" and
 * "textDisplayContent", over a background sized to the screen. A back image closes it.
 * SettingsActivity opens it to show the terms text.
 */
package ro.peldetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class TextDisplay extends Activity {
	// background
	private int screenWidth;
	private int screenHeight;
	private ImageView imageViewTextDisplayBackground;
	
	public static String textDisplayTitle;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.text_display);
	    
	    // prevent screen from dimming
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
	    // load background image
	    this._loadBackgroundImage();
	    
	    // get intent that started activity
	    Intent intent = getIntent();
	    // Both text views are filled only when a starting intent is present.
	    if(intent != null){
	    	// set title text
	    	TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
	    	titleTextView.setText(intent.getStringExtra("textDisplayTitle"));
	    	
	    	// set content text
        	TextView contentTextView = (TextView) findViewById(R.id.contentTextView);
        	// Html.fromHtml turns tags in the content string into styled text, so the body can
        	// carry formatting such as bold or line breaks.
        	contentTextView.setText(Html.fromHtml(intent.getStringExtra("textDisplayContent")));
	    }
	    
	    // back button click method
		ImageView imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
		imageViewBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void _loadBackgroundImage(){
		// get TextDisplay (background) view
		imageViewTextDisplayBackground = (ImageView) findViewById(R.id.imageViewTextDisplayBackground);
		
		// get screen dimensions
		Display display   = getWindowManager().getDefaultDisplay();
		// The screen's pixel size is the target size BitmapLoader uses for the background image.
		this.screenWidth  = display.getWidth();
		this.screenHeight = display.getHeight();
		
		// set background image
		imageViewTextDisplayBackground.setImageBitmap(
	          BitmapLoader.loadBitmap(getResources(), R.drawable.text_display_bg, this.screenWidth, this.screenHeight));
	}
}
