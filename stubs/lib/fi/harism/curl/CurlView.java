/*
 * Stand-in for the page-curl library's CurlView (fi.harism.curl), an OpenGL page-curl renderer
 * that is not served by any registry and is not rebuilt here. This is a plain View: it asks its
 * PageProvider for the pages it shows and draws them flat, without the curl animation. In
 * two-page mode index i shows the back of page i-1 on the left and the front of page i on the
 * right. A horizontal swipe turns one page within 0..getPageCount() and reports the turn through
 * PageProvider.pageUpdated: CurlPage.SIDE_BACK forward, CurlPage.SIDE_FRONT back.
 */
package fi.harism.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CurlView extends View {

	private static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	public interface PageProvider {
		int getPageCount();

		void updatePage(CurlPage page, int width, int height, int index, int curlState);

		void pageUpdated(int curlState);
	}

	private PageProvider pageProvider;
	private int viewMode = SHOW_ONE_PAGE;
	private int currentIndex = 0;
	private final Rect margins = new Rect();
	private float marginLeft, marginTop, marginRight, marginBottom;
	private final CurlPage leftPage = new CurlPage();
	private final CurlPage rightPage = new CurlPage();
	private boolean leftShown, rightShown;
	private float touchDownX;

	public CurlView(Context context) {
		super(context);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageProvider(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
		updatePages();
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		updatePages();
	}

	/** Margins are fractions of the view's width (left, right) and height (top, bottom). */
	public void setMargins(float left, float top, float right, float bottom) {
		marginLeft = left;
		marginTop = top;
		marginRight = right;
		marginBottom = bottom;
		updatePages();
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
		updatePages();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** The renderer's thread pauses here; a plain View has none. */
	public void onPause() {
	}

	/** The renderer's thread resumes here; a plain View has none. */
	public void onResume() {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updatePages();
	}

	private void updatePages() {
		int width = getWidth(), height = getHeight();
		if (pageProvider == null || width == 0 || height == 0) {
			return;
		}
		margins.set((int) (width * marginLeft), (int) (height * marginTop),
				width - (int) (width * marginRight), height - (int) (height * marginBottom));
		int pageWidth = viewMode == SHOW_TWO_PAGES ? margins.width() / 2 : margins.width();
		int pageCount = pageProvider.getPageCount();

		leftShown = viewMode == SHOW_TWO_PAGES && currentIndex - 1 >= 0 && currentIndex - 1 < pageCount;
		if (leftShown) {
			pageProvider.updatePage(leftPage, pageWidth, margins.height(), currentIndex - 1, CurlPage.SIDE_BACK);
		}
		rightShown = currentIndex >= 0 && currentIndex < pageCount;
		if (rightShown) {
			pageProvider.updatePage(rightPage, pageWidth, margins.height(), currentIndex, CurlPage.SIDE_FRONT);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewMode == SHOW_TWO_PAGES) {
			Rect left = new Rect(margins.left, margins.top, margins.centerX(), margins.bottom);
			Rect right = new Rect(margins.centerX(), margins.top, margins.right, margins.bottom);
			if (leftShown && leftPage.back != null) {
				// the back texture is mirrored, as a page turned over shows it
				canvas.save();
				canvas.scale(-1, 1, left.exactCenterX(), left.exactCenterY());
				drawTexture(canvas, leftPage.back, left);
				canvas.restore();
			}
			if (rightShown) {
				drawTexture(canvas, rightPage.front, right);
			}
		} else if (rightShown) {
			drawTexture(canvas, rightPage.front, margins);
		}
	}

	private void drawTexture(Canvas canvas, Bitmap texture, Rect bounds) {
		if (texture != null) {
			canvas.drawBitmap(texture, null, bounds, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = event.getX();
			return true;
		case MotionEvent.ACTION_UP:
			float distance = event.getX() - touchDownX;
			if (pageProvider == null || Math.abs(distance) < getWidth() / 10f) {
				return true;
			}
			if (distance < 0 && currentIndex < pageProvider.getPageCount()) {
				setCurrentIndex(currentIndex + 1);
				pageProvider.pageUpdated(CurlPage.SIDE_BACK);
			} else if (distance > 0 && currentIndex > 0) {
				setCurrentIndex(currentIndex - 1);
				pageProvider.pageUpdated(CurlPage.SIDE_FRONT);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
