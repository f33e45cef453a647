/*
 * Shows a bitmap centred in the view and builds stretched copies of it. The image is cut into
 * bands at fractional points, the inner bands are scaled along one axis, and the bands are laid
 * out again in order. setBitmap keeps two copies: bitmap is the untouched source and mBitmap is
 * what is shown. setStretchFactor always works from the source, so repeated calls replace the
 * result rather than build on it. Before setBitmap, a bundled demo image is shown. The view's
 * size, taken from onMeasure and onSizeChanged, is used only to centre the image.
 */
package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import best.photo.app.bracescamera.R;

import java.util.List;

public class StretchView extends View {

	/**
	 * Bitmap that is shown and returned by getStretchBitmap.
	 */
	private Bitmap mBitmap;
	/**
	 * Source image that every stretch starts from.
	 */
	private Bitmap bitmap;

	private int viewWidth;
	private int viewHeight;

	private boolean markerAllowed;

	private float stretchFactor;
	private int stretchType;

	private Paint paintRect;
	private RectF[] parts;
	private RectF picRect;

	private Matrix mapMat;
	private Paint bmpPaint;

	public StretchView(Context context) {
		super(context);
		init(context);
	}

	public StretchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public StretchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The demo image is decoded so the view has something to show before setBitmap is called.
		mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ea_warp_demo);

		paintRect = new Paint();
		paintRect.setColor(Color.RED);
		paintRect.setStrokeWidth(5);
		paintRect.setStyle(Paint.Style.STROKE);

		bmpPaint = new Paint();
	}

	public void drawMarkers(boolean draw) { // show hide markers
		markerAllowed = draw;

		invalidate();
	} // drawMarkers

	/**
	 * With horizontal true the width is stretched, else the height. The points must be ascending
	 * fractions in 0..1, like those from MarkImageView.getPercentPoints.
	 */
	public void setStretchFactor(List<Float> points, boolean horizontal, float stretch) {

		if (horizontal) {
			// Because the source is used each time, stretching by 1.5 twice gives a 1.5 stretch,
			// not 2.25.
			mBitmap = getHorizontalStretchedPicture(bitmap, points, stretch);
		} else {
			mBitmap = getVerticalStretchedPicture(bitmap, points, stretch);
		}

		invalidate();

	} // setStretchFactor

	public Bitmap getStretchBitmap() {
		return mBitmap;
	}

	/**
	 * The first and last bands keep their size and every inner band is scaled by stretch: a 1000
	 * px wide image with points 0.25, 0.5 and 0.75 and stretch 2 gives bands of 250, 500, 500 and
	 * 250, for 1500 px in total.
	 */
	public Bitmap getHorizontalStretchedPicture(Bitmap bmp, List<Float> points, float stretch) {

		int h = bmp.getHeight();

		float totalWidth = 0f;

		// n points give n+1 bands. The last band runs from the last point to the edge.
		RectF[] parts = new RectF[points.size() + 1];

		for (int i = 0; i < points.size(); i++) {
			if (i == 0) {
				parts[i] = new RectF();

				parts[i].left = 0;
				parts[i].top = 0;
				parts[i].right = bmp.getWidth() * points.get(i);
				parts[i].bottom = bmp.getHeight();
			} else {
				parts[i] = new RectF();

				parts[i].left = bmp.getWidth() * points.get(i - 1);
				parts[i].top = 0;
				parts[i].right = bmp.getWidth() * points.get(i);
				parts[i].bottom = bmp.getHeight();
			}

			// While handling the last point the loop also fills the trailing band.
			if (i == points.size() - 1) {
				parts[i + 1] = new RectF();

				parts[i + 1].left = bmp.getWidth() * points.get(i);
				parts[i + 1].top = 0;
				parts[i + 1].right = bmp.getWidth();
				parts[i + 1].bottom = bmp.getHeight();
			}
		}

		for (int i = 0; i < parts.length; i++) {
			if (i == 0 || i == parts.length - 1) {
				totalWidth += parts[i].width();
			} else {

				totalWidth += parts[i].width() * stretch;
			}
		}

		// The float total is truncated to whole pixels for the output width; the height stays the
		// same.
		Bitmap out = Bitmap.createBitmap((int) totalWidth, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		// Clears the new bitmap to transparent before the bands are drawn.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		RectF part = null;
		Bitmap toDraw = null;

		int offset = 0;

		for (int i = 0; i < parts.length; i++) {
			Matrix matrix = new Matrix();

			if (i == 0 || i == parts.length - 1) {
				matrix.setScale(1, 1);
			} else {
				// Scales x only, so inner bands get wider while their height stays the same.
				matrix.setScale(stretch, 1f);
			}

			part = parts[i];
			// Band edges are truncated to ints, and filtering is on when the band is scaled.
			toDraw = Bitmap.createBitmap(bmp, (int) part.left, (int) part.top, (int) part.width(),
					(int) part.height(), matrix, true);

			canvas.drawBitmap(toDraw, offset, 0, null);

			// Advancing by the scaled band's actual width places each band directly after the one
			// before.
			offset += toDraw.getWidth();
		}

		// Recycles the last band bitmap once all bands are drawn.
		if ((part != null) && !toDraw.isRecycled()) {
			toDraw.recycle();
		}
		return out;
	}

	/**
	 * Works like the horizontal version on the y axis; with a single point such as 0.5, both bands
	 * are edge bands, so an 800 px tall image stays 800 px whatever the stretch.
	 */
	public Bitmap getVerticalStretchedPicture(Bitmap bmp, List<Float> points, float stretch) {

		int w = bmp.getWidth();

		float totalHeight = 0f;

		RectF[] parts = new RectF[points.size() + 1];

		for (int i = 0; i < points.size(); i++) {
			if (i == 0) {
				parts[i] = new RectF();

				parts[i].left = 0;
				parts[i].top = 0;
				parts[i].right = bmp.getWidth();
				parts[i].bottom = bmp.getHeight() * points.get(i);
			} else {
				parts[i] = new RectF();

				parts[i].left = 0;
				parts[i].top = bmp.getHeight() * points.get(i - 1);
				parts[i].right = bmp.getWidth();
				parts[i].bottom = bmp.getHeight() * points.get(i);
			}

			if (i == points.size() - 1) {
				parts[i + 1] = new RectF();

				parts[i + 1].left = 0;
				parts[i + 1].top = bmp.getHeight() * points.get(i);
				parts[i + 1].right = bmp.getWidth();
				parts[i + 1].bottom = bmp.getHeight();
			}
		}

		for (int i = 0; i < parts.length; i++) {
			if (i == 0 || i == parts.length - 1) {
				totalHeight += parts[i].height();
			} else {
				totalHeight += parts[i].height() * stretch;
			}
		}

		// Width is kept and only the height grows.
		Bitmap out = Bitmap.createBitmap(w, (int) totalHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		RectF part = null;
		Bitmap toDraw = null;

		int offset = 0;

		for (int i = 0; i < parts.length; i++) {
			Matrix matrix = new Matrix();

			if (i == 0 || i == parts.length - 1) {
				matrix.setScale(1, 1);
			} else {
				matrix.setScale(1f, stretch);
			}

			part = parts[i];
			toDraw = Bitmap.createBitmap(bmp, (int) part.left, (int) part.top, (int) part.width(),
					(int) part.height(), matrix, true);

			canvas.drawBitmap(toDraw, 0, offset, null);

			offset += toDraw.getHeight();
		}

		if ((part != null) && !toDraw.isRecycled()) {
			toDraw.recycle();
		}

		return out;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (mBitmap != null) {

			// Integer division centres the bitmap; one larger than the view gets negative offsets
			// and is clipped on both sides.
			canvas.drawBitmap(mBitmap, viewWidth / 2 - mBitmap.getWidth() / 2, viewHeight / 2
					- mBitmap.getHeight() / 2, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Records the measured size and sets the same values again as the measured dimensions.
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Updates the cached size whenever the layout changes it.
		viewWidth = w; // update view`s width
		viewHeight = h; // height
	}

	public void setBitmap(Bitmap bitmap) {
		// Two separate copies let the shown bitmap be replaced while the source stays as it was.
		mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		invalidate();
	}
}
