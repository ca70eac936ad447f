/*
 * Stand-in for the page-curl library's CurlPage (fi.harism.curl), which is not served by any
 * registry. It only holds the two textures of one page for CurlView to draw.
 */
package fi.harism.curl;

import android.graphics.Bitmap;

public class CurlPage {

	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK = 2;

	Bitmap front;
	Bitmap back;

	public void setTexture(Bitmap texture, int side) {
		if (side == SIDE_FRONT) {
			front = texture;
		} else if (side == SIDE_BACK) {
			back = texture;
		}
	}
}
