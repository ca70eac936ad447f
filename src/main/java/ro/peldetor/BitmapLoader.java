/*
 * Decodes an image from a file path or an app resource in two passes: a bounds-only decode picks a
 * subsampling factor, then the full decode is stretched to exactly the requested width and height.
 * The loadBitmap overloads record the source in static fields that getOptions and
 * _createScaledBitmap read afterwards, so each call works on the most recently set source.
 */
package ro.peldetor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {

	private static String _filePath;
	private static Resources _resources;
	private static int _resourceId;
	
	/**
	 * Divides the smaller source side by the matching requested size and rounds; e.g. 1080x1920
	 * asked as 540x960 gives round(1080/540)=2, while an image within both bounds gives 1.
	 */
	public static int getScale(
		int width, 
		int height, 
		int requiredWidth,
		int requiredHeight
	) {
	    int scale = 1;
	    
	    if (width > requiredWidth || height > requiredHeight) {
	        if (width < height)
	            scale = Math.round((float) width / (float) requiredWidth);
	        else
	        	scale = Math.round((float) height / (float) requiredHeight);
	    }
	    
	    return scale;
	}

	public static BitmapFactory.Options getOptions(int requiredWidth, int requiredHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
    	
    	if (_filePath != null) {
    		BitmapFactory.decodeFile(_filePath, options);
    	} else if (_resources != null && _resourceId > 0) {
    		BitmapFactory.decodeResource(_resources, _resourceId, options);
    	}
    	
    	options.inSampleSize = getScale(options.outWidth, options.outHeight, requiredWidth, requiredHeight);
    	// Switches back to a full decode once the factor is chosen, reusing these options.
    	options.inJustDecodeBounds = false;
    	options.inDither = false;
    	options.inPurgeable = true;
    	options.inInputShareable = true;
    	options.inTempStorage = new byte[32 * 1024];
    	
    	return options;
	}
	
	public static Bitmap loadBitmap(Resources resources, int resourceId, int requiredWidth, int requiredHeight) {
		_resources = resources;
		_resourceId = resourceId;
		_filePath = null;
		
		return _createScaledBitmap(requiredWidth, requiredHeight);
	}
	
	public static Bitmap loadBitmap(String filePath, int requiredWidth, int requiredHeight) {
		_resources = null;
		// Zero fails the resourceId > 0 test, so only the file branch can run.
		_resourceId = 0;
		_filePath = filePath;
		
		return _createScaledBitmap(requiredWidth, requiredHeight);
	}
	
	private static Bitmap _createScaledBitmap(int requiredWidth, int requiredHeight) {
		BitmapFactory.Options options = getOptions(requiredWidth, requiredHeight);
    	
    	Bitmap bitmap = null;
    	
    	try {
        	if (_filePath != null) {
        		bitmap = BitmapFactory.decodeFile(_filePath, options);
        	} else if (_resources != null && _resourceId > 0) {
        		bitmap = BitmapFactory.decodeResource(_resources, _resourceId, options);
        	}
    	} catch (Exception e) {
    		if (bitmap != null) {
    			bitmap.recycle();
    		}
    	}
    	
    	// a missing or undecodable image gives null
    	if (bitmap != null) {
    		// Final size is exact, so a source with another aspect ratio is stretched.
    		bitmap = Bitmap.createScaledBitmap(bitmap, requiredWidth, requiredHeight, true);
    	}
    	
    	return bitmap;
	}
}
