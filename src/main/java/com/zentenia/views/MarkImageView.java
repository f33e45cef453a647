/*
 * Draws a bitmap scaled to fit and centred inside a border, then overlays marker lines that the
 * user drags. In horizontal mode three lines sit at x positions; in vertical mode four lines sit
 * at y positions. setWarpBitmap must be called first: it makes a working copy and runs init, which
 * builds the paints and resets the lines through setMode. Until then onDraw draws nothing.
 * onTouchEvent moves the grabbed line by the finger's change in position and keeps lines apart and
 * inside the view. getPercentPoints exports the positions as fractions of the view size.
 */
package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import best.photo.app.bracescamera.R;

import java.util.ArrayList;
import java.util.List;

public class MarkImageView extends View {

	public static final int DIRECTION_MODE_VERTICAL = 0;
	public static final int DIRECTION_MODE_HORIZONTAL = 1;

	private Bitmap bitmap;

	private Paint pointPaint;
	private Paint paint;
	private Paint blackPaint;

	/**
	 * Horizontal mode means the lines are vertical and their positions are x coordinates.
	 */
	private int mode = DIRECTION_MODE_HORIZONTAL;

	/**
	 * Scale and centring offsets, recomputed on every onDraw call.
	 */
	private float sc = 1.0f;
	private float mdx = 0f;
	private float mdy = 0f;

	RectF rectBlack = new RectF();

	/**
	 * Drag state: whether a line is held, its index in points, and the last touch coordinate along
	 * the active axis.
	 */
	private boolean catchDownEvent = false;
	private int catchPoint = 0;

	private float lastPoint = 0;

	private int strokeWidth = 4;

	/**
	 * Line positions in view pixels along the active axis.
	 */
	private List<Float> points = new ArrayList<Float>();

	private Drawable mAnchor;
	/**
	 * Half of the anchor drawable's intrinsic size; for example, a 40 px wide drawable gives 20.
	 */
	private int mAnchorWidth;
	private int mAnchorHeight;

	public MarkImageView(Context context) {
		super(context);
	}

	public MarkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setWarpBitmap(Bitmap bitmap) {
		// Works on a mutable ARGB_8888 copy, so the caller's bitmap is left as it is.
		this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		this.bitmap.setHasAlpha(true);
		init();
	}
	
	/**
	 * Also used by restore, so calling it again throws away any dragged line positions.
	 */
	private void init() {
		setFocusable(true);

		pointPaint = new Paint();
		pointPaint.setStrokeWidth(strokeWidth);
		pointPaint.setColor(Color.rgb(255, 211, 33));
		pointPaint.setStrokeCap(Paint.Cap.ROUND);
		pointPaint.setStrokeJoin(Paint.Join.ROUND);

		paint = new Paint();
		paint.setColor(Color.TRANSPARENT);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);

		blackPaint.setStyle(Paint.Style.FILL);

		setMode(DIRECTION_MODE_HORIZONTAL);
	}

	private void setAnchor(int resId) {
		mAnchor = getResources().getDrawable(resId);
		if (mAnchor != null) {
			// Halves are kept so the anchor's bounds can be centred on a line by subtracting and
			// adding them.
			mAnchorWidth = mAnchor.getIntrinsicWidth() / 2;
			mAnchorHeight = mAnchor.getIntrinsicHeight() / 2;
		}
	}

	/**
	 * Divides each pixel position by the view size; a line at x 250 in a 1000 px wide view gives
	 * 0.25.
	 */
	public List<Float> getPercentPoints() {

		List<Float> result = new ArrayList<Float>();

		for (int i = 0; i < points.size(); i++) {
			if (mode == DIRECTION_MODE_HORIZONTAL) {
				result.add(points.get(i) / getWidth());
			} else {
				result.add(points.get(i) / getHeight());
			}
		}

		return result;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Positions come from the current view size with integer division before the cast: a width of
	 * 1000 gives 250, 500 and 750, a height of 1000 gives 200, 400, 600 and 800, and a width of 10
	 * gives 2, 5 and 7.
	 */
	public void setMode(int mode) {

		this.mode = mode;
		points.clear();

		if (mode == DIRECTION_MODE_HORIZONTAL) {

			int w = getWidth();

			points.add((float) (w / 4));
			points.add((float) (w * 2 / 4));
			points.add((float) (w * 3 / 4));

			setAnchor(R.drawable.thin);
		} else {
			int h = getHeight();

			points.add((float) (h / 5));
			points.add((float) (h * 2 / 5));
			points.add((float) (h * 3 / 5));
			points.add((float) (h * 4 / 5));

			setAnchor(R.drawable.tall);
		}

		invalidate();
	}

	public void restore() {
		init();
		invalidate();
	}

	/**
	 * Once recycled, onDraw returns early and draws nothing.
	 */
	public void disposeBitmaps() {
		if (bitmap != null) {
			if (!bitmap.isRecycled())
				bitmap.recycle();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if(bitmap == null || bitmap.isRecycled()){
			return;
		}

		if (paint == null) { // not initialized yet
			return;
		}

		int w = getWidth();
		int h = getHeight();

		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();

		// Scales the bitmap to fit inside the view, then centres it.
		// For example, a 1000x500 bitmap in a 500x500 view gives sc 0.5, mdx 0 and mdy 125.
		sc = Math.min((float) w / bw, (float) h / bh);
		mdx = (w - bw * sc) / 2.0f;
		mdy = (h - bh * sc) / 2.0f;

		Log.d("skia", "mdx = " + mdx + "mdy = " + mdy);

		// Scaling first and translating second keeps mdx and mdy in view pixels.
		Matrix matrix = new Matrix();
		matrix.postScale(sc, sc);
		matrix.postTranslate(mdx, mdy);

		canvas.drawBitmap(bitmap, matrix, pointPaint);

		// Each border line is inset by half the stroke so it lies fully inside the view; a stroke
		// of 4 puts the lines at 2 and at w - 2.
		canvas.drawLine(strokeWidth / 2, strokeWidth / 2, strokeWidth / 2, h - strokeWidth / 2,
				pointPaint);
		canvas.drawLine(strokeWidth / 2, h - strokeWidth / 2, w - strokeWidth / 2, h - strokeWidth
				/ 2, pointPaint);
		canvas.drawLine(w - strokeWidth / 2, h - strokeWidth / 2, w - strokeWidth / 2, strokeWidth
				/ 2, pointPaint);
		canvas.drawLine(w - strokeWidth / 2, strokeWidth / 2, strokeWidth / 2, strokeWidth / 2,
				pointPaint);

		for (int i = 0; i < points.size(); i++) {

			if (mode == DIRECTION_MODE_HORIZONTAL) {
				canvas.drawLine(points.get(i), 0, points.get(i), h, pointPaint);

				if (mAnchor != null) {
					// The anchor is centred on the line at half the view height.
					mAnchor.setBounds((int) (points.get(i) - mAnchorWidth), h / 2 - mAnchorHeight,
							(int) (points.get(i) + mAnchorWidth), h / 2 + mAnchorHeight);
					mAnchor.draw(canvas);
				}
			} else {
				canvas.drawLine(0, points.get(i), w, points.get(i), pointPaint);

				if (mAnchor != null) {
					// In vertical mode the halves are swapped: mAnchorHeight spans across x and
					// mAnchorWidth runs along the line's y.
					mAnchor.setBounds(w / 2 - mAnchorHeight, (int) (points.get(i) - mAnchorWidth),
							w / 2 + mAnchorHeight, (int) (points.get(i) + mAnchorWidth));
					mAnchor.draw(canvas);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Reads the coordinate along the active axis; maxVal is the view's size along that axis.
		float touchPosition = event.getX();

		int maxVal = getWidth();

		if (mode == DIRECTION_MODE_VERTICAL) {
			touchPosition = event.getY();

			maxVal = getHeight();
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			for (int i = 0; i < points.size(); i++) {
				// A press within 25 px of a line grabs the first such line. A press elsewhere
				// keeps any earlier grab until ACTION_UP or ACTION_CANCEL.
				if (Math.abs(points.get(i) - touchPosition) < 25) {
					catchDownEvent = true;
					catchPoint = i;
					lastPoint = touchPosition;
					break;
				}
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			catchDownEvent = false;
		}

		if (catchDownEvent) {
			// The line moves by the change since the last event, not to the finger: lastPoint 100
			// and touch 110 give p = -10, so the line moves +10.
			float p = lastPoint - touchPosition;

			// lastPoint updates even when the move is rejected below, so a refused step is dropped
			// rather than saved for later.
			lastPoint = touchPosition;

			float newPosition = points.get(catchPoint) - p;

			boolean invalidPos = false;

			for (int i = 0; i < points.size(); i++) {
				if (i == catchPoint)
					continue;

				// Refuses a position nearer than mAnchorWidth + strokeWidth to any other line;
				// with a 20 px half anchor and stroke 4, a gap under 24 px is refused.
				if (Math.abs(newPosition - points.get(i)) < mAnchorWidth + strokeWidth) {
					invalidPos = true;
					break;
				}
			}

			// Only the first and last lines are checked against the edges: the first must stay at
			// least (mAnchorWidth + strokeWidth) / 2, which is 12 with the numbers above, and the
			// last at most maxVal - mAnchorWidth.
			if (catchPoint == 0) {
				if (newPosition < (mAnchorWidth + strokeWidth) / 2)
					invalidPos = true;
			}

			if (catchPoint == points.size() - 1) {
				if (newPosition > maxVal - mAnchorWidth)
					invalidPos = true;
			}

			if (!invalidPos) {
				points.set(catchPoint, newPosition);
			}
		}

		invalidate();

		// Returning true consumes the down event, so the move and up events that follow are
		// delivered here as well.
		return true;
	}
}
