package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the editor tests share: a photo with a red left half and a blue right half, a finger drag,
 * and the picture an editor's save handed to ChooseProcessingActivity.
 */
final class TestPhotos {

    /**
     * Red runs from 0 to width/2 and blue from width/2 to the right edge. For an odd width, blue
     * starts at the floored half.
     */
    static Bitmap halves(int width, int height) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(photo).drawRect(width / 2, 0, width, height, blue);
        return photo;
    }

    /** Writes the photo to a file and returns the intent that opens an editor on it, as the home screen hands a pick on. */
    static Intent write(String name, int width, int height, Bitmap.CompressFormat format) throws IOException {
        // Writing the same name again overwrites the earlier file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality of 100. JPEG still shifts the colours slightly, which is why
            // the EXIF test checks thresholds.
            halves(width, height).compress(format, 100, out);
        }
        // The same one-element array the home screen hands on, but holding a file URI.
        return new Intent().putExtra(WarpActivity.INTENT_PARAM_URIS, new Uri[]{Uri.fromFile(file)});
    }

    /** The intent that opens an editor on a gallery picture since deleted: its query finds no row. */
    static Intent gone() {
        // Registers EmptyGallery for the gallery authority, so the content URI below resolves to
        // it.
        Robolectric.setupContentProvider(EmptyGallery.class, "gallery");
        return new Intent().putExtra(WarpActivity.INTENT_PARAM_URIS, new Uri[]{Uri.parse("content://gallery/images/1")});
    }

    public static class EmptyGallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // An empty cursor with the requested columns, as for a picture whose row is gone.
            return new MatrixCursor(projection);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A finger pressed at fromX, moved to toX in 20 steps along y, and lifted. */
    static void drag(View view, float fromX, float toX, float y) {
        // Every event shares one down time, and the event times step by 1 ms.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 20; step++) {
            // Step 20 lands exactly on toX. When fromX equals toX, the finger stays still for 20
            // moves.
            float x = fromX + (toX - fromX) * step / 20;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 21, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Finishes the save that next started and decodes the file ChooseProcessingActivity got. */
    static Bitmap saved(Activity editor) {
        // Runs the save's main-thread results, which start ChooseProcessingActivity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(editor).getNextStartedActivity();
        assertEquals(ChooseProcessingActivity.class.getName(), shown.getComponent().getClassName());
        // The picture is read from the URI's path, so the save must hand on a file URI.
        Uri uri = (Uri) shown.getParcelableArrayExtra(WarpActivity.INTENT_PARAM_URIS)[0];
        return BitmapFactory.decodeFile(uri.getPath());
    }
}
