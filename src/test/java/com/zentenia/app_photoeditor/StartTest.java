/*
 * Follows the launch path end to end under Robolectric. The splash must start HomeScreenActivity
 * and finish. Then each home button is clicked, and the gallery pick it starts is answered with
 * RESULT_OK and a fixed content URI. The editor started next must match that button and carry the
 * URI as the only element of INTENT_PARAM_URIS.
 */
package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import best.photo.app.bracescamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHomeWhoseControlsOpenTheEditorsOnAPickedPhoto() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Home is built from the intent the splash sent, so it starts as the launcher would start
        // it.
        Activity home = Robolectric.buildActivity(HomeScreenActivity.class, next).setup().get();
        ShadowActivity shadow = shadowOf(home);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // controls and editors are paired by index. The warp button must lead to WarpActivity, and
        // the stretch button to MarkImageActivity.
        int[] controls = {R.id.btnWarp, R.id.btnStretch};
        Class<?>[] editors = {WarpActivity.class, MarkImageActivity.class};
        for (int i = 0; i < controls.length; i++) {
            home.findViewById(controls[i]).performClick();
            Intent pick = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // receiveResult delivers the answer to onActivityResult under the request code of the
            // pick it answers.
            shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
            Intent editor = shadow.getNextStartedActivity();
            assertEquals(editors[i].getName(), editor.getComponent().getClassName());
            assertArrayEquals(new Parcelable[]{photo}, editor.getParcelableArrayExtra(WarpActivity.INTENT_PARAM_URIS));
        }
    }
}
