/*
 * Represents one notification parsed from a <notification> element, holding its id, display name,
 * Firebase topic and owning Module. The user's choice is kept as a boolean in shared preferences
 * under a key built from the module name and id, and counts as subscribed when absent. subscribe
 * reads that choice and joins or leaves the folder-prefixed Firebase topic.
 * setReceiveNotifications writes the choice and, when possible, sends an analytics event. Module
 * calls subscribe and counts the true results to handle its shared topics.
 */
package com.daldedor.radioapp.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;

import java.io.IOException;

import org.jetbrains.annotations.Contract;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Notification {

    /**
     * Owning module; its name is part of the preference key.
     */
    private Module objModule;
    private String strId;
    private String strName;
	private String strTopic;
	
	/**
     * Parse and instantiate from Pull Parser
     */
    public Notification(Module objModule, XmlPullParser objParser) throws IOException, XmlPullParserException {

		this.objModule = objModule;
		this.strId = objParser.getAttributeValue(null, "id");

        if (this.strId == null || this.strId.isEmpty())
            throw new XmlPullParserException("Missing ID attribute for <notification> tag");

		// Text of the most recent TEXT event, assigned to the topic or name field at their end
		// tags.
		String strCurrentNodeText = "";
		
		for (int intEvent = objParser.next(); intEvent != XmlPullParser.END_DOCUMENT; intEvent = objParser.next()) {

			String strTagName = objParser.getName();
            
            switch (intEvent) {
            
				case XmlPullParser.START_TAG:
					break;

				case XmlPullParser.TEXT:
					strCurrentNodeText = objParser.getText();
					break;

				case XmlPullParser.END_TAG:
	
					// Returning at </notification> leaves the parser positioned for Module's loop;
					// if <topic> or <name> never appear, that field stays null.
					if (strTagName.equalsIgnoreCase("notification"))
						return;
					
					if (strTagName.equalsIgnoreCase("topic"))
						this.strTopic = strCurrentNodeText;
					else if (strTagName.equalsIgnoreCase("name"))
                        this.strName = strCurrentNodeText;
					
					break;

			}
			
          } 
	
	}

    /**
     * Return full Firebase topic name (including folder name)
     */
    @NonNull
    @Contract(pure = true)
    private String getFullFirebaseTopic(Context objContext) {

        // Example: folder "F" and topic "T" give "FT"; a missing topic or missing folder name
        // gives the empty string, which subscribe treats as nothing to join or leave.
        String strReturn = "";

        if ((this.strTopic != null) && (!strTopic.isEmpty())) {

            // Prepend the Firebase folder name if available
            String strFirebaseFolderName = Station.getFolderNameForCurrentPackage(objContext);
            if ((strFirebaseFolderName != null) && (!strFirebaseFolderName.isEmpty()))
                strReturn = strFirebaseFolderName + this.strTopic;
            
        }

        return strReturn;

    }
    
    /**
     * Subscribe or unsubscribe to or from notification based on user preference (default is subscribe)
     */
    public boolean subscribe(Context objContext) {

        boolean blnReturn = false;

        String strFullTopic = getFullFirebaseTopic(objContext);

        // If the notification should be subscribed
        if (userHasSubscribed(objContext)) {

            // Subscribe if FireBase topic supplied
            if (!strFullTopic.isEmpty())
                FirebaseMessaging.getInstance().subscribeToTopic(strFullTopic);

            // True reflects the user's preference alone, even when no topic exists, so Module's
            // count includes topic-less notifications.
            blnReturn = true;

        // Else if the notification should not be received by this user
        } else {

            // Unsubscribe if FireBase topic supplied
            if (!strFullTopic.isEmpty())
                FirebaseMessaging.getInstance().unsubscribeFromTopic(strFullTopic);
            
        }

        return blnReturn;

    }

    /**
     * Return whether user has subscribed (default is subscribe)
     */
    @Contract(pure = true)
    public boolean userHasSubscribed(Context objContext) {
    	
	    // The preference file name must match the one written by setReceiveNotifications.
	    SharedPreferences objPreferences = objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
	    // A key never written returns true, so a newly added notification starts out subscribed.
	    return objPreferences.getBoolean(getSharedPreferenceId(), true);
    	
    }

    /**
     * Return SharedPreference key name
     */
    @NonNull
    @Contract(pure = true)
    private String getSharedPreferenceId() {

        // Key examples with the prefix com.daldedor.radioapp.notifications.: module "News" in any
        // case with id "3" gives news.3, and module "vouchers" with id "1" gives a fixed vouchers
        // key with no id. Module "sport" with id "2" gives sport.2, keeping the module name's
        // case.
        if (this.objModule.getName().equalsIgnoreCase("news"))
            return "com.daldedor.radioapp.notifications.news." + this.strId;
        else if ((objModule.getName().equalsIgnoreCase("vouchers")) && (this.strId.equalsIgnoreCase("1")))
            return "com.daldedor.radioapp.notifications.vouchers";
        else
            return "com.daldedor.radioapp.notifications." + this.objModule.getName() + "." + this.strId;

    }

    /**
     * Set this notification to be received by user or not
     */
    void setReceiveNotifications(AppCompatActivity objActivity, boolean blnSubscribe) {

	    SharedPreferences objPreferences = objActivity.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
	    SharedPreferences.Editor objEditor = objPreferences.edit();
	    objEditor.putBoolean(getSharedPreferenceId(), blnSubscribe);
	    // apply updates the in-memory preferences at once and writes to disk in the background, so
	    // userHasSubscribed sees the new value straight away.
	    objEditor.apply();

	    try {
		    GoogleApiAvailability objAvailability = GoogleApiAvailability.getInstance();
		    // An empty or absent tracking id skips the analytics event; the preference above is
		    // saved either way.
		    String strTrackingId = objPreferences.getString("com.daldedor.radioapp.analytics", "");
		        
		    if ((objAvailability.isGooglePlayServicesAvailable(objActivity) == ConnectionResult.SUCCESS) && (!strTrackingId.isEmpty())) {
			
			    GoogleAnalytics objGoogleAnalytics = GoogleAnalytics.getInstance(objActivity);
			    // The dispatch period comes from an app integer resource.
			    objGoogleAnalytics.setLocalDispatchPeriod(objActivity.getResources().getInteger(R.integer.ga_dispatchPeriod));
		    
			    Tracker objGATracker = objGoogleAnalytics.newTracker(strTrackingId);
                objGATracker.enableAdvertisingIdCollection(true);
			    
			    // The event label is the display name parsed from <name>, and the action records
			    // the new choice.
			    objGATracker.send(new HitBuilders.EventBuilder().setCategory("Notification")
					    .setAction((blnSubscribe ? "Subscribed" : "Unsubscribed")).setLabel(this.strName).build());
			
		    }
	        
	    } catch (Exception objException) {
            // Analytics failures are only logged, never rethrown, so the preference change stays
            // in effect.
            Log.e("Notification", "Exception thrown recording notification preference event");
	        objException.printStackTrace();
	    }

    }
    
}
