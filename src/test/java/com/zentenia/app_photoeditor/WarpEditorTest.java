/*
 * Checks the warp editor, WarpActivity, from start to finish, and also tests WarpView alone, on
 * red-left and blue-right photos. The activity tests drag in the view, press next, and read the
 * picture that TestPhotos.saved decodes. The view tests warp a view laid out at the photo's own
 * size. They read recalcAndDraw's output, with the mesh scaled from the preview to the bitmap
 * passed in, here the same photo. Native graphics mode gives real pixels to assert on.
 */
package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import best.photo.app.bracescamera.R;

import com.zentenia.views.WarpView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarpEditorTest {

    @Before
    public void runTasksInPlace() {
        // AsyncTask work runs at once on the calling thread, so a save finishes without a real
        // background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static WarpActivity open(Intent intent) {
        ActivityController<WarpActivity> controller = Robolectric.buildActivity(WarpActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    private static WarpView warpView(Bitmap photo) {
        WarpView view = new WarpView(RuntimeEnvironment.getApplication());
        // Laying the view out at the photo's own size makes fit() give scale 1 and no offset.
        // Touch positions are then bitmap positions: for 200x200, sc = min(200/200, 200/200) = 1
        // and mdx = mdy = 0.
        view.layout(0, 0, photo.getWidth(), photo.getHeight());
        view.setWarpBitmap(photo);
        return view;
    }

    @Test
    public void moveDragIsSavedAtFullSizeAndShown() throws Exception {
        WarpActivity activity = open(TestPhotos.write("photo.png", 640, 800, Bitmap.CompressFormat.PNG));
        View warpView = activity.findViewById(R.id.warpView);
        activity.findViewById(R.id.toolMove).performClick();
        // The halves meet in the middle of the view: the seam is dragged to the right.
        float x = warpView.getWidth() / 2f;
        TestPhotos.drag(warpView, x, x + 40, warpView.getHeight() / 2f);

        // Next shows the imgLockScreen cover while saving. saved() then idles the looper, after
        // which the cover must be hidden again.
        activity.findViewById(R.id.activity_document_touch_next).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgLockScreen).getVisibility());
        Bitmap saved = TestPhotos.saved(activity);

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgLockScreen).getVisibility());
        // The file keeps the original 640x800 rather than the preview size, so the mesh was
        // replayed on the full picture.
        assertEquals(640, saved.getWidth());
        assertEquals(800, saved.getHeight());
        // Red at x=350, past the seam at 320, shows the seam moved right. The corners at 10,10 and
        // 630,790 lie beyond the brush and keep their colours.
        assertEquals(Color.RED, saved.getPixel(350, 400));
        assertEquals(Color.RED, saved.getPixel(10, 10));
        assertEquals(Color.BLUE, saved.getPixel(630, 790));
    }

    @Test
    public void newPictureReplacesThePreview() throws Exception {
        WarpActivity activity = open(TestPhotos.write("photo.png", 640, 800, Bitmap.CompressFormat.PNG));
        activity.onNewIntent(TestPhotos.write("wide.png", 800, 400, Bitmap.CompressFormat.PNG));
        // A landscape preview, after a portrait first picture, proves the new picture replaced the
        // old.
        assertTrue(activity.mBitmap.getWidth() > activity.mBitmap.getHeight());
    }

    @Test
    public void pictureThatCanNotBeReadSavesNothing() {
        WarpActivity activity = open(TestPhotos.gone());
        activity.findViewById(R.id.activity_document_touch_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // An unreadable picture must start nothing and leave the cover hidden.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgLockScreen).getVisibility());
    }

    @Test
    public void pullAndPushMoveThePictureInOppositeDirections() {
        Bitmap photo = TestPhotos.halves(200, 200);
        // The photo is 200x200, with the seam at x=100. The brush radius is min(200, 200) / 5 =
        // 40.
        WarpView view = warpView(photo);
        // The finger is held right of the seam: pull draws the red in toward it, push drives it off.
        TestPhotos.drag(view, 120, 120, 100);
        // A drag from 120 to 120 still sends 20 move events at one spot. A seam point at distance
        // 20 has weight 1 - 20/40 = 0.5, so each event moves it 20 * 0.5 * 0.1 = 1 pixel toward
        // 120. Red therefore reaches x=105.
        view.recalcAndDraw(photo);
        assertEquals(Color.RED, view.getWarpBitmap().getPixel(105, 100));

        view.restore();
        // Mode 1 is push. restore first returns every point to its grid place, so the seam is now
        // driven left and blue reaches x=95.
        view.setMode(1);
        TestPhotos.drag(view, 120, 120, 100);
        view.recalcAndDraw(photo);
        assertEquals(Color.BLUE, view.getWarpBitmap().getPixel(95, 100));
    }

    @Test
    public void eraserAndRestoreBringAWarpedPictureBack() {
        Bitmap photo = TestPhotos.halves(200, 200);
        WarpView view = warpView(photo);
        // Mode 2 is move. A drag from 100 to 130 carries the seam right by each step's shift times
        // its weight, so red reaches x=110.
        view.setMode(2);
        TestPhotos.drag(view, 100, 130, 100);
        view.recalcAndDraw(photo);
        assertEquals(Color.RED, view.getWarpBitmap().getPixel(110, 100));

        // Mode 3 is the eraser. Holding at 115 draws the points in the brush back toward orig, so
        // x=110 returns to blue.
        view.setMode(3);
        TestPhotos.drag(view, 115, 115, 100);
        view.recalcAndDraw(photo);
        assertEquals(Color.BLUE, view.getWarpBitmap().getPixel(110, 100));

        view.setMode(2);
        TestPhotos.drag(view, 100, 130, 100);
        // restore copies orig over every point. Even after a fresh move drag, the output must then
        // equal the input exactly.
        view.restore();
        view.recalcAndDraw(photo);
        assertTrue(view.getWarpBitmap().sameAs(photo));
    }

    @Test
    public void photoTurnedByExifIsSavedUpright() throws Exception {
        // A 600x400 JPEG whose EXIF orientation is then set to a 90-degree turn.
        Intent intent = TestPhotos.write("turned.jpg", 600, 400, Bitmap.CompressFormat.JPEG);
        Parcelable[] uris = intent.getParcelableArrayExtra(WarpActivity.INTENT_PARAM_URIS);
        ExifInterface exif = new ExifInterface(((Uri) uris[0]).getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        WarpActivity activity = open(intent);
        activity.findViewById(R.id.activity_document_touch_next).performClick();
        Bitmap saved = TestPhotos.saved(activity);

        // Saved upright, the picture is 400x600, because a quarter turn swaps width and height.
        assertEquals(400, saved.getWidth());
        assertEquals(600, saved.getHeight());
        // Turned a quarter clockwise, the stored left half (red) is on top.
        int top = saved.getPixel(200, 100);
        int bottom = saved.getPixel(200, 500);
        // Thresholds of 200 and 60, rather than exact colours, allow for JPEG compression.
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60);
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60);
    }
}
