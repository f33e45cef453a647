/*
 * Stores the user's consent choice and a separate EEA flag in private SharedPreferences and shows
 * two dialogs: one to collect the choice and one to withdraw it. showConsentDialog reads the
 * stored type and returns at once if a choice is already saved. Otherwise each of its two buttons
 * writes a type, runs the optional runnable and dismisses the dialog. Cancelling resets the type
 * and finishes the activity. showWithdrawConsentDialog resets the type to not accepted and starts
 * HomeScreenActivity again, so the next showConsentDialog call asks again.
 */
package com.zentenia.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import best.photo.app.bracescamera.R;

import com.zentenia.app_photoeditor.HomeScreenActivity;

public class Consent {

	/**
	 * These values are stored as an int under "consent_type" in the "consent" preferences file.
	 */
	public static final int CONSENT_TYPE_NOT_ACCEPTED = 0;
	public static final int CONSENT_TYPE_ACCEPTED = 1;
	public static final int CONSENT_TYPE_ACCEPTED_ONLY_NPA = 2;
	
	/**
	 * Returns CONSENT_TYPE_NOT_ACCEPTED when nothing has been saved yet, so a first run always
	 * counts as no choice.
	 */
	public static final int getConsentType(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
		int value = preferences.getInt("consent_type", CONSENT_TYPE_NOT_ACCEPTED);
		return value;
	}	
	
	public static final void setConsentType(Context context, int consentType) {
		SharedPreferences preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("consent_type", consentType);
		// commit writes synchronously, so a read that follows straight after, as in
		// showConsentDialog, already sees the new value.
		editor.commit();
	}	
	
	/**
	 * Uses its own preferences file, separate from the consent type, and defaults to true when
	 * nothing has been saved.
	 */
	public static final boolean isConsentEEA(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("consent_eea", Context.MODE_PRIVATE);
		boolean value = preferences.getBoolean("consent_eea", true);
		return value;
	}		

	public static final void setConsentEEA(Context context, boolean isConsentEEA) {
		SharedPreferences preferences = context.getSharedPreferences("consent_eea", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("consent_eea", isConsentEEA);
		editor.commit();
	}	

    public static void showConsentDialog(final Activity activity, final Runnable askPermissionRunnable) {
    	final int consentType = Consent.getConsentType(activity);
    	// Only the two accepted values skip the dialog; 0, or any other stored number such as 5,
    	// shows it again.
    	if (consentType == Consent.CONSENT_TYPE_ACCEPTED || consentType == Consent.CONSENT_TYPE_ACCEPTED_ONLY_NPA) {
    		return;
    	}
    	final Dialog dialog = new Dialog(activity);

        dialog.getWindow().setBackgroundDrawableResource(R.drawable.consent_bg);
        
        // requestWindowFeature has to run before setContentView, otherwise Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	        
        // Touching outside is ignored, but the back key can still cancel, which runs the cancel
        // listener below.
        dialog.setCanceledOnTouchOutside(false);
        
        dialog.setContentView(R.layout.consent_dialog);
        
        TextView tvConsent = (TextView) dialog.findViewById(R.id.tvConsent);
        tvConsent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
    	        // Opens the privacy policy address from the string resources in whatever app
    	        // handles ACTION_VIEW.
    	        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_url)));
    	        activity.startActivity(browserIntent);                        				
			}
		});
        
        final View yesButton = dialog.findViewById(R.id.btnConsentYes);
        yesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				Consent.setConsentType(activity, Consent.CONSENT_TYPE_ACCEPTED);
				
				// The runnable is optional; it runs after the choice is saved and before the
				// dialog closes.
				if (askPermissionRunnable != null) {
					askPermissionRunnable.run();
				}
				
				dialog.dismiss();
			}
		});

        // Despite its name, this view stores CONSENT_TYPE_ACCEPTED_ONLY_NPA rather than a refusal.
        final View okGoFurtherButton = dialog.findViewById(R.id.tvConsentNo);
        okGoFurtherButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				Consent.setConsentType(activity, Consent.CONSENT_TYPE_ACCEPTED_ONLY_NPA);
				
				if (askPermissionRunnable != null) {
					askPermissionRunnable.run();
				}
				
				dialog.dismiss();
			}
		});        
        
    	// Cancelling stores no choice and closes the calling activity, so the dialog appears again
    	// on the next call.
    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				Consent.setConsentType(activity, Consent.CONSENT_TYPE_NOT_ACCEPTED);
				activity.finish();
			}
		});
        
        // When HomeScreenActivity.isActivityActive is false nothing is shown and nothing is
        // stored; any error thrown by show is ignored.
        if (HomeScreenActivity.isActivityActive) {
	        try {
	        	dialog.show();
	        } catch (Throwable t) {
	        }
        }
    }	 	
    
    public static void showWithdrawConsentDialog(final Activity activity) {
    	final Dialog dialog = new Dialog(activity);

        dialog.getWindow().setBackgroundDrawableResource(R.drawable.consent_bg);
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        dialog.setContentView(R.layout.consent_dialog2);
        
        dialog.findViewById(R.id.buttonYes).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				// Resetting to 0 before restarting the home screen means the consent dialog will
				// be shown again there.
				Consent.setConsentType(activity, Consent.CONSENT_TYPE_NOT_ACCEPTED);
				
				final Intent intent = new Intent(activity, HomeScreenActivity.class);
				activity.startActivity(intent);	
				dialog.dismiss();
				activity.finish();
			}
		});

        // No only closes the dialog and leaves the stored choice unchanged.
        dialog.findViewById(R.id.buttonNo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});     
        
        try {
        	dialog.show();
        } catch (Throwable t) {
        }        
    }	    
	
}
