/*
 * Shows one 100dp image per station feature in an AbsListView, pairing each feature's image URL
 * with a bundled fallback drawable. The constructor builds a title-to-drawable-id map once,
 * picking the set by comparing the app's top-level package name with Station.PACKAGE_RHEMA or
 * Station.PACKAGE_ENCORE. getCount, getItem and getView then read the station's arrFeatures list
 * directly. getView looks up each feature's title in the map and hands the URL and fallback id to
 * ImageFunctions.
 */
package com.daldedor.radioapp.station;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.daldedor.lib.ImageFunctions;
import com.daldedor.radioapp.Station;

import java.util.HashMap;

public class FeaturesAdapter extends BaseAdapter
{
	@SuppressWarnings("unused")
	private static final String TAG_NAME = FeaturesAdapter.class.getSimpleName();
	
	/**
	 * Supplies both the Resources for id lookups and the context for newly created views.
	 */
	private final AppCompatActivity objActivity;
	/**
	 * Held by reference, not copied, so counts and items reflect arrFeatures as it stands at each
	 * call.
	 */
	private Station objStation;
	/**
	 * Keys are feature titles matched exactly, case included; values come from
	 * Resources.getIdentifier, which gives 0 when the named drawable does not exist in the given
	 * package.
	 */
	private HashMap<String, Integer> objFeatureResources;
	
	public FeaturesAdapter(AppCompatActivity objActivity, Station objStation)
	{
        this.objActivity = objActivity;
        this.objStation = objStation;
        populateHashMap();
    }
	
	/**
	 * Runs only from the constructor, so the fallback set is fixed for the adapter's life. The
	 * package comparison ignores case; a package matching neither constant leaves the map empty,
	 * and every feature then gets fallback id 0.
	 */
	private void populateHashMap()
	{
		objFeatureResources = new HashMap<>();
		Resources objResources = objActivity.getResources();
		
		if(Station.getTopLevelPackageName(objActivity).equalsIgnoreCase(Station.PACKAGE_RHEMA)) {
			// Ids are resolved by name at runtime in an explicit package, so a misspelt name
			// yields 0 rather than a build error.
			objFeatureResources.put("Shine TV", objResources.getIdentifier("rhema_button_shinetv", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Instagram", objResources.getIdentifier("rhema_button_instagram", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Twitter", objResources.getIdentifier("rhema_button_twitter", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Facebook", objResources.getIdentifier("rhema_button_facebook", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Word For Today", objResources.getIdentifier("rhema_button_twft", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Word For You Today", objResources.getIdentifier("rhema_button_wfyt", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again", objResources.getIdentifier("rhema_button_listen_again", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Youtube", objResources.getIdentifier("rhema_button_youtube", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Donate", objResources.getIdentifier("rhema_button_donate", "drawable", "com.daldedor.rhemamedia"));
			
			// Listen again buttons
			objFeatureResources.put("Listen Again - Best of Breakfast", objResources.getIdentifier("rhema_button_breakfast", "drawable", "com.daldedor.rhemamedia"));
			// These keys are full feature titles with the prefix included, so only a feature
			// titled exactly this way picks up the image.
			objFeatureResources.put("Listen Again - Best of Days", objResources.getIdentifier("rhema_button_days", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again - Best of Drive", objResources.getIdentifier("rhema_button_drive", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again - God Spots", objResources.getIdentifier("rhema_button_god_spots", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again - Homegrown", objResources.getIdentifier("rhema_button_homegrown", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again - Our Picks", objResources.getIdentifier("rhema_button_our_picks", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again - The Forum", objResources.getIdentifier("rhema_button_forum", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again - Love Doc", objResources.getIdentifier("rhema_button_love_doc", "drawable", "com.daldedor.rhemamedia"));
			objFeatureResources.put("Listen Again - The Morning Wake Up", objResources.getIdentifier("rhema_button_wakeup", "drawable", "com.daldedor.rhemamedia"));
		}
		else if(Station.getTopLevelPackageName(objActivity).equalsIgnoreCase(Station.PACKAGE_ENCORE)) {
			objFeatureResources.put("Facebook", objResources.getIdentifier("encore_button_facebook", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Gallery", objResources.getIdentifier("encore_button_gallery", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Instagram", objResources.getIdentifier("encore_button_instagram", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Listen Again", objResources.getIdentifier("encore_button_listenagain", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("News", objResources.getIdentifier("encore_button_news", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Listen Again", objResources.getIdentifier("encore_button_ondemand", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Schedule", objResources.getIdentifier("encore_button_schedule", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Social Media", objResources.getIdentifier("encore_button_socialmedia", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Supper Club", objResources.getIdentifier("encore_button_supperclub", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Theatre Info", objResources.getIdentifier("encore_button_theatreinfo", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Twitter", objResources.getIdentifier("encore_button_twitter", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Website", objResources.getIdentifier("encore_button_websitelink", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("What's On", objResources.getIdentifier("encore_button_whatson", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Competitions", objResources.getIdentifier("encore_button_win", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Youtube", objResources.getIdentifier("encore_button_youtube", "drawable", "com.daldedor.encore"));
			objFeatureResources.put("Contact Us", objResources.getIdentifier("encore_button_contactus", "drawable", "com.daldedor.encore"));
		}
	}

    public int getCount()
    {
        return objStation.arrFeatures.size();
    }

    /**
     * The feature at the position, which the home screen opens; no stable ids are exposed.
     */
    public Object getItem(int position)
    {
        return objStation.arrFeatures.get(position);
    }

    public long getItemId(int position)
    {
        return 0;
    }

    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	// 100DP
        int intSizeInPixels = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, objActivity.getResources().getDisplayMetrics());
        SimpleDraweeView objView;
        
        // Attributes are set only on creation; a recycled view keeps the scale type, background
        // and size it got then, and only its image source is set again below.
        if (convertView == null)
        {
            // if it's not recycled, initialise some attributes
        	objView = new SimpleDraweeView(objActivity);
        	objView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        	objView.setBackgroundColor(Color.TRANSPARENT);
        	// The 100dp size is scaled by screen density and truncated; for example, density 1.5
        	// gives 150 px for both width and height, so every cell is square.
        	objView.setLayoutParams(new AbsListView.LayoutParams(intSizeInPixels, intSizeInPixels));
        	objView.setAdjustViewBounds( true );
        }
        else
        {
        	// The cast relies on every recycled view having been created by this method.
        	objView = (SimpleDraweeView)convertView;
        }
        
        Feature objFeature = objStation.arrFeatures.get(position);
        
        // A title absent from the map stays null and becomes 0 below. A title present with 0 from
        // a failed lookup ends the same way.
        Integer objResource = null;
        if(objFeatureResources.containsKey(objFeature.strTitle)) {
        	objResource = objFeatureResources.get(objFeature.strTitle);
        }
        
        // URL and fallback are passed on every call, recycled view or not, so a reused view gets
        // the current position's values instead of keeping the previous ones.
        ImageFunctions.setSimpleDraweeViewUrlAndDefault(objActivity, objView, objFeature.strImageUrl, objResource != null ? objResource : 0);
        
        return objView;
    }

}
