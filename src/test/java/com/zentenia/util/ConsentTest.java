/*
 * Robolectric tests that drive the home screen's consent dialog and privacy button with simulated
 * clicks, then check the consent value stored through Consent and which activities start or
 * finish. A helper clicks a view in the newest dialog and drains the main looper so posted work
 * runs before each assertion. Later steps in a test build on the consent value left by earlier
 * steps.
 */
package com.zentenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import best.photo.app.bracescamera.R;

import com.zentenia.app_photoeditor.HomeScreenActivity;
import com.zentenia.app_photoeditor.MarkImageActivity;
import com.zentenia.app_photoeditor.WarpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A null intent gives a plain launch. A captured restart intent replays how the app relaunches
     * itself.
     */
    private static Activity home(Intent intent) {
        return Robolectric.buildActivity(HomeScreenActivity.class, intent).setup().get();
    }

    /**
     * Always targets the most recently shown dialog, so call it only after the dialog under test
     * appears. Idling the looper lets dismissal and stored changes settle first.
     */
    private static Dialog click(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void homeScreenAsksForConsentUntilAnswered() {
        // Relies on no stored answer yet, so the home screen opens the consent dialog.
        Activity home = home(null);
        // Tapping the policy text should open the policy URL with a view intent.
        click(R.id.tvConsent);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(context.getString(R.string.privacy_policy_url), browser.getDataString());
        assertFalse(click(R.id.btnConsentYes).isShowing());
        assertEquals(Consent.CONSENT_TYPE_ACCEPTED, Consent.getConsentType(context));

        Consent.setConsentType(context, Consent.CONSENT_TYPE_NOT_ACCEPTED);
        home(null);
        assertFalse(click(R.id.tvConsentNo).isShowing());
        assertEquals(Consent.CONSENT_TYPE_ACCEPTED_ONLY_NPA, Consent.getConsentType(context));
        // After an answer is stored, a new home screen must show no further dialog, so the count
        // stays the same.
        int shown = ShadowDialog.getShownDialogs().size();
        home(null);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        Consent.setConsentType(context, Consent.CONSENT_TYPE_NOT_ACCEPTED);
        home = home(null);
        // Backing out without answering keeps the not-accepted value and closes the home screen.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Consent.CONSENT_TYPE_NOT_ACCEPTED, Consent.getConsentType(context));
        assertTrue(home.isFinishing());
    }

    @Test
    public void withdrawingConsentResetsItAndAsksAgain() {
        Consent.setConsentType(context, Consent.CONSENT_TYPE_ACCEPTED);
        Activity home = home(null);
        home.findViewById(R.id.btnPrivacy).performClick();
        // Declining the withdrawal prompt leaves the earlier acceptance untouched.
        assertFalse(click(R.id.buttonNo).isShowing());
        assertEquals(Consent.CONSENT_TYPE_ACCEPTED, Consent.getConsentType(context));

        home.findViewById(R.id.btnPrivacy).performClick();
        // Confirming withdrawal resets consent and restarts the home screen. The relaunched
        // instance asks again.
        click(R.id.buttonYes);
        assertEquals(Consent.CONSENT_TYPE_NOT_ACCEPTED, Consent.getConsentType(context));
        assertTrue(home.isFinishing());
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), restart.getComponent().getClassName());
        home(restart);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnConsentYes) != null);
    }

    @Test
    public void adsShowUntilRemoveAdsIsStored() {
        WarpActivity warp = Robolectric.buildActivity(WarpActivity.class).setup().get();
        MarkImageActivity mark = Robolectric.buildActivity(MarkImageActivity.class).setup().get();
        assertFalse(warp.IsAdsHidden());
        assertFalse(mark.IsAdsHidden());

        // The activities already exist, so the assertions below show that the flag is read on each
        // check rather than at creation.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("remove_ads", true).commit();
        assertTrue(warp.IsAdsHidden());
        assertTrue(mark.IsAdsHidden());
    }
}
