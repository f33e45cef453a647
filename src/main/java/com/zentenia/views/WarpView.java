package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a bitmap through a mesh that the finger warps with one of four tools: pull, push, move
 * and eraser. The mesh points are kept in bitmap coordinates, so recalcAndDraw can replay the same
 * warp on a larger copy of the picture.
 */
public class WarpView extends View {

	public static final int MODE_PULL = 0;
	public static final int MODE_PUSH = 1;
	public static final int MODE_MOVE = 2;
	public static final int MODE_ERASER = 3;

	/**
	 * 32 by 32 cells give 33 by 33 points. Each point is stored as an x and then a y, which makes
	 * 2178 floats in orig and in verts.
	 */
	private static final int MESH_WIDTH = 32;
	private static final int MESH_HEIGHT = 32;

	/**
	 * Share of the way toward or away from the finger that pull and push move a point at the
	 * centre of the brush on each move event.
	 */
	private static final float STRENGTH = 0.1f;

	private Bitmap bitmap;
	private Bitmap warpBitmap;

	/**
	 * orig holds the unwarped grid, which the eraser and restore bring points back to.
	 */
	private float[] orig = new float[(MESH_WIDTH + 1) * (MESH_HEIGHT + 1) * 2];
	private float[] verts = new float[orig.length];

	private int mode = MODE_PULL;
	private boolean showGrid = false;

	/**
	 * sc, mdx and mdy map bitmap coordinates to view coordinates. fit() recomputes them before
	 * every draw and every touch.
	 */
	private float sc = 1.0f;
	private float mdx = 0f;
	private float mdy = 0f;

	/**
	 * The last touch point, in bitmap coordinates. Move mode warps by the step from this point.
	 */
	private float lastX;
	private float lastY;

	private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint gridPaint = new Paint();

	{
		gridPaint.setColor(Color.rgb(255, 211, 33));
	}

	public WarpView(Context context) {
		super(context);
	}

	public WarpView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WarpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setWarpBitmap(Bitmap bitmap) {
		// Keeps a mutable copy. The caller's bitmap stays the caller's to recycle.
		this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		int index = 0;
		for (int y = 0; y <= MESH_HEIGHT; y++) {
			for (int x = 0; x <= MESH_WIDTH; x++) {
				// Points spread evenly out to the bitmap's edges. For a bitmap 200 wide, x goes
				// from 0 to 200 in steps of 6.25.
				orig[index++] = (float) x * this.bitmap.getWidth() / MESH_WIDTH;
				orig[index++] = (float) y * this.bitmap.getHeight() / MESH_HEIGHT;
			}
		}
		restore();
	}

	/**
	 * 0 pull, 1 push, 2 move, 3 eraser.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void restore() {
		System.arraycopy(orig, 0, verts, 0, verts.length);
		invalidate();
	}

	public void toggleGrid() {
		showGrid = !showGrid;
		invalidate();
	}

	/**
	 * Draws the given bitmap through the mesh scaled to its size, into a new bitmap that
	 * getWarpBitmap returns. The preview and the mesh stay as they are.
	 */
	public void recalcAndDraw(Bitmap full) {
		// x and y scale separately, so a full picture with a different aspect ratio stretches the
		// warp with it. Example: a 320x400 preview and a 640x800 full picture give sx = sy = 2.
		float sx = (float) full.getWidth() / bitmap.getWidth();
		float sy = (float) full.getHeight() / bitmap.getHeight();
		float[] scaled = new float[verts.length];
		for (int i = 0; i < verts.length; i += 2) {
			scaled[i] = verts[i] * sx;
			scaled[i + 1] = verts[i + 1] * sy;
		}

		// Any part of this bitmap that the warped mesh doesn't cover stays transparent.
		warpBitmap = Bitmap.createBitmap(full.getWidth(), full.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(warpBitmap).drawBitmapMesh(full, MESH_WIDTH, MESH_HEIGHT, scaled, 0, null, 0, bitmapPaint);
	}

	public Bitmap getWarpBitmap() {
		return warpBitmap;
	}

	public void disposeBitmaps() {
		// Each bitmap is recycled at most once, so a second call does nothing.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		if (warpBitmap != null && !warpBitmap.isRecycled()) {
			warpBitmap.recycle();
		}
	}

	/**
	 * Fits the whole bitmap into the view and centres it.
	 */
	private void fit() {
		// Recomputed every time because the view's size can change. Example: a 1080x1920 view with
		// a 640x800 bitmap gives sc = 1.6875, mdx = 0 and mdy = 285.
		sc = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		mdx = (getWidth() - bitmap.getWidth() * sc) / 2.0f;
		mdy = (getHeight() - bitmap.getHeight() * sc) / 2.0f;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Nothing is drawn before setWarpBitmap or after disposeBitmaps.
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}

		fit();
		canvas.save();
		// Translate and then scale, so that verts given in bitmap coordinates land inside the
		// fitted frame.
		canvas.translate(mdx, mdy);
		canvas.scale(sc, sc);
		canvas.drawBitmapMesh(bitmap, MESH_WIDTH, MESH_HEIGHT, verts, 0, null, 0, bitmapPaint);

		if (showGrid) {
			// row is the stride from a point to the point below it: 66 floats.
			int row = (MESH_WIDTH + 1) * 2;
			for (int i = 0; i < verts.length; i += 2) {
				// The last point in each row has no right neighbour, so no horizontal line starts
				// there.
				if ((i / 2) % (MESH_WIDTH + 1) < MESH_WIDTH) {
					canvas.drawLine(verts[i], verts[i + 1], verts[i + 2], verts[i + 3], gridPaint);
				}
				// Points in the bottom row have no point below them.
				if (i + row < verts.length) {
					canvas.drawLine(verts[i], verts[i + 1], verts[i + row], verts[i + row + 1], gridPaint);
				}
			}
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Before a bitmap is set, the view declines the gesture.
		if (bitmap == null || bitmap.isRecycled()) {
			return false;
		}

		fit();
		// Touch points are converted to bitmap coordinates, the space the mesh lives in.
		float x = (event.getX() - mdx) / sc;
		float y = (event.getY() - mdy) / sc;

		// Only move events warp. Down and up just record the point, so a press alone changes
		// nothing.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			warp(x, y, x - lastX, y - lastY);
			invalidate();
		}

		lastX = x;
		lastY = y;

		return true;
	}

	/**
	 * Changes the mesh points within the brush around the finger at x, y (bitmap coordinates).
	 * The brush covers a fifth of the bitmap's shorter side and its weight falls from 1 at the
	 * finger to 0 at the rim.
	 */
	private void warp(float x, float y, float dx, float dy) {
		// Example: a 640x800 bitmap gives a radius of 128.
		float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 5.0f;

		for (int i = 0; i < verts.length; i += 2) {
			float distance = (float) Math.hypot(verts[i] - x, verts[i + 1] - y);
			// Points at or beyond the radius would get a weight of zero or less, so they are
			// skipped.
			if (distance >= radius) {
				continue;
			}
			float weight = 1.0f - distance / radius;

			// Any mode value other than the four constants leaves the mesh unchanged.
			switch (mode) {
			case MODE_PULL:
				// At weight 1, pull moves a point a tenth of the way to the finger: a point 50
				// away ends up 45 away.
				verts[i] += (x - verts[i]) * weight * STRENGTH;
				verts[i + 1] += (y - verts[i + 1]) * weight * STRENGTH;
				break;
			case MODE_PUSH:
				verts[i] -= (x - verts[i]) * weight * STRENGTH;
				verts[i + 1] -= (y - verts[i + 1]) * weight * STRENGTH;
				break;
			case MODE_MOVE:
				// Move drags points by the finger's step, fully at the centre and less toward the
				// rim.
				verts[i] += dx * weight;
				verts[i + 1] += dy * weight;
				break;
			case MODE_ERASER:
				// At the centre, the eraser snaps a point fully back to orig. Halfway to the rim,
				// it moves the point half the way back.
				verts[i] += (orig[i] - verts[i]) * weight;
				verts[i + 1] += (orig[i + 1] - verts[i + 1]) * weight;
				break;
			}
		}
	}
}
