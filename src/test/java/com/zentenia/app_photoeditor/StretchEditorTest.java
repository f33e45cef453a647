/*
 * Checks the stretch editor, MarkImageActivity, and its two views, with native graphics so that
 * bitmaps hold real pixels. The activity tests open it on a 640x800 red and blue photo from
 * TestPhotos, mark the picture, and press next to reach the stretch step. Pressing next again
 * saves, and the save must reach ChooseProcessingActivity or, if it fails, leave the activity
 * where it was. The view tests drive MarkImageView and StretchView directly, using set layout
 * sizes and scripted drags.
 */
package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import best.photo.app.bracescamera.R;

import com.zentenia.views.MarkImageView;
import com.zentenia.views.StretchView;

import java.io.File;
import java.util.Collections;
import java.util.List;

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
public class StretchEditorTest {

    @Before
    public void runTasksInPlace() {
        // With Runnable::run as the executor, each AsyncTask's background work runs at once on the
        // thread that executes it. Set before every test, it lets a save happen inside the click
        // that starts it, with no pool to wait on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static MarkImageActivity open() throws Exception {
        return open(TestPhotos.write("photo.png", 640, 800, Bitmap.CompressFormat.PNG));
    }

    private static MarkImageActivity open(Intent intent) {
        ActivityController<MarkImageActivity> controller = Robolectric.buildActivity(MarkImageActivity.class, intent).setup();
        // setup() does not deliver window focus, so it is sent here before the test clicks
        // anything.
        controller.windowFocusChanged(true);
        return controller.get();
    }

    @Test
    public void squeezeBarAt100SavesAWiderPictureAndShowsIt() throws Exception {
        MarkImageActivity activity = open();
        // The preview size is read first, because the saved picture is measured against the
        // preview and not against the 640x800 file.
        int previewWidth = activity.mBitmap.getWidth();
        int previewHeight = activity.mBitmap.getHeight();

        activity.findViewById(R.id.activity_document_touch_next).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stretchView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttons).getVisibility());
        ((SeekBar) activity.findViewById(R.id.scaleFactor)).setProgress(100);
        activity.findViewById(R.id.activity_document_touch_next).performClick();
        // saved() idles the main looper, checks that ChooseProcessingActivity was started, and
        // decodes the file that was handed to it.
        Bitmap saved = TestPhotos.saved(activity);

        // The outer quarters keep their width and the two inner ones grow by half.
        assertEquals(previewWidth * 1.25f, saved.getWidth(), 4);
        // Height must match exactly, so a horizontal squeeze leaves it alone. For the width, a
        // 640-pixel preview would give 800, within 4 pixels for rounding.
        assertEquals(previewHeight, saved.getHeight());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stretchModeScalesTheHeightAndSurvivesBack() throws Exception {
        MarkImageActivity activity = open();
        MarkImageView markImageView = activity.findViewById(R.id.markImageView);
        // The stretch tool switches marking to vertical, and that mode must place four lines.
        activity.findViewById(R.id.toolStretch).performClick();
        assertEquals(4, markImageView.getPercentPoints().size());

        activity.findViewById(R.id.activity_document_touch_next).performClick();
        ((SeekBar) activity.findViewById(R.id.scaleFactor)).setProgress(0);
        // At progress 0 the view already holds the squeezed bitmap, before any save. The width is
        // untouched, and an 800-row preview would come out at about 560 rows.
        Bitmap squeezed = ((StretchView) activity.findViewById(R.id.stretchView)).getStretchBitmap();
        assertEquals(activity.mBitmap.getWidth(), squeezed.getWidth());
        assertEquals(activity.mBitmap.getHeight() * 0.7f, squeezed.getHeight(), 4);

        // Back from the stretch step must return to marking, not finish, and must keep the
        // vertical mode and all four lines as they were.
        activity.findViewById(R.id.activity_document_touch_back).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, markImageView.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.stretchView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttons).getVisibility());
        assertEquals(MarkImageView.DIRECTION_MODE_VERTICAL, markImageView.getMode());
        assertEquals(4, markImageView.getPercentPoints().size());
    }

    @Test
    public void failedSaveStaysOnTheStretchStep() throws Exception {
        MarkImageActivity activity = open();
        // A file stands where the photo folder belongs, so the picture can't be written.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // createNewFile returning true proves the name was free, so a plain file now holds the
        // folder's name. No folder can be made there, and no file under that path can be written.
        assertTrue(new File(pictures, activity.getString(R.string.photoFolder)).createNewFile());

        activity.findViewById(R.id.activity_document_touch_next).performClick();
        activity.findViewById(R.id.activity_document_touch_next).performClick();
        // Idling lets anything the failed save posted to the main thread run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // No started activity means ChooseProcessingActivity never got a picture, and the editor
        // stays open on the stretch step.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newPictureIsMarkedAnewInTheSameMode() throws Exception {
        MarkImageActivity activity = open();
        MarkImageView markImageView = activity.findViewById(R.id.markImageView);
        activity.findViewById(R.id.toolStretch).performClick();
        // onNewIntent is called directly, as when an open editor receives a new pick. The 800x400
        // picture must replace the preview and keep the vertical mode chosen before.
        activity.onNewIntent(TestPhotos.write("wide.png", 800, 400, Bitmap.CompressFormat.PNG));
        assertTrue(activity.mBitmap.getWidth() > activity.mBitmap.getHeight());
        assertEquals(MarkImageView.DIRECTION_MODE_VERTICAL, markImageView.getMode());

        // One handed on at the stretch step goes back to marking.
        activity.findViewById(R.id.activity_document_touch_next).performClick();
        // Switching back to a portrait 640x800 lets the width-below-height check tell the new
        // picture from the old one.
        activity.onNewIntent(TestPhotos.write("photo.png", 640, 800, Bitmap.CompressFormat.PNG));
        assertTrue(activity.mBitmap.getWidth() < activity.mBitmap.getHeight());
        assertEquals(View.VISIBLE, markImageView.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.stretchView).getVisibility());
        assertEquals(MarkImageView.DIRECTION_MODE_VERTICAL, markImageView.getMode());
    }

    @Test
    public void pictureGoneFromTheGalleryStaysOnMarking() {
        // gone() registers a provider whose query returns no rows, so the editor has no picture to
        // load. Next must then leave the stretch view hidden.
        MarkImageActivity activity = open(TestPhotos.gone());
        activity.findViewById(R.id.activity_document_touch_next).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.stretchView).getVisibility());
    }

    @Test
    public void singlePointGivesTwoBandsThatKeepTheirSize() {
        // A single line at 0.5 makes only two bands. A factor of 1.5 must leave both unchanged for
        // either value of the flag, so the output matches the input pixel for pixel.
        Bitmap photo = TestPhotos.halves(200, 100);
        StretchView view = new StretchView(RuntimeEnvironment.getApplication());
        view.setBitmap(photo);
        view.setStretchFactor(Collections.singletonList(0.5f), true, 1.5f);
        assertTrue(view.getStretchBitmap().sameAs(photo));
        view.setStretchFactor(Collections.singletonList(0.5f), false, 1.5f);
        assertTrue(view.getStretchBitmap().sameAs(photo));
    }

    @Test
    public void widePictureFitsATallMarkView() {
        MarkImageView view = new MarkImageView(RuntimeEnvironment.getApplication());
        // layout gives the parentless view a 200x400 size, which the view then fits the picture
        // into.
        view.layout(0, 0, 200, 400);
        view.setWarpBitmap(TestPhotos.halves(400, 200));
        // The scale is min(200/400, 400/200) = 0.5, so the 400x200 picture shows as 200x100. The
        // 400-row view then has (400 - 100) / 2 = 150 empty rows above it.
        Bitmap shown = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));

        // Drawn at half size, whole and in the middle: rows 150 to 250, with nothing above or below.
        assertEquals(Color.TRANSPARENT, shown.getPixel(30, 140));
        // x=30 lies in the red left half and x=170 in the blue right half. Rows 140 and 260 sit
        // just outside the 150 to 250 band.
        assertEquals(Color.RED, shown.getPixel(30, 160));
        assertEquals(Color.BLUE, shown.getPixel(170, 240));
        assertEquals(Color.TRANSPARENT, shown.getPixel(170, 260));
    }

    @Test
    public void linesKeepApartAndInsideTheEdges() {
        MarkImageView view = new MarkImageView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 320, 320);
        view.setWarpBitmap(TestPhotos.halves(320, 320));
        // gap is half the thin drawable's width plus 4 pixels. The test requires lines to stay at
        // least that far apart.
        int gap = view.getResources().getDrawable(R.drawable.thin).getIntrinsicWidth() / 2 + 4;

        // Squeeze lines stand at 80, 160 and 240: the first is dragged onto the second, then off
        // the left edge, and the last off the right edge.
        TestPhotos.drag(view, 80, 200, 160);
        // Points are fractions of the width, so multiplying by 320 gives pixels. The first line
        // must have moved right, yet stopped at least gap short of the second.
        List<Float> points = view.getPercentPoints();
        assertTrue(points.get(0) * 320 > 80);
        assertTrue(points.get(1) * 320 - points.get(0) * 320 >= gap);

        // Drags to -50 and 400 overshoot both edges, and the fractions must still stay between 0
        // and 1.
        TestPhotos.drag(view, points.get(0) * 320, -50, 160);
        TestPhotos.drag(view, 240, 400, 160);
        points = view.getPercentPoints();
        assertTrue(points.get(0) >= 0);
        assertTrue(points.get(2) <= 1);
    }
}
