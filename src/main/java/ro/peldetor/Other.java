/*
 * Activity that shows the other layout with the screen kept on, fills its background with
 * R.drawable.soon scaled to the display size, and closes when the back image is tapped.
 */
package ro.peldetor;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class Other extends Activity {

	private ImageView imageViewOtherBackground;
	private int screenWidth;
	private int screenHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Must follow setContentView, since the ImageView lookup needs the inflated layout.
		_loadBackgroundImage();

		ImageView imageViewBack = (ImageView) findViewById(R.id.imageViewBack);
		imageViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Other.this.finish();
			}
		});
	}

	private void _loadBackgroundImage() {
		imageViewOtherBackground = (ImageView) findViewById(R.id.imageViewOtherBackground);
		Display display = getWindowManager().getDefaultDisplay();
		// Display size in pixels; BitmapLoader stretches the image to exactly this size.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		imageViewOtherBackground.setImageBitmap(BitmapLoader.loadBitmap(getResources(), R.drawable.soon, screenWidth, screenHeight));
	}
}
