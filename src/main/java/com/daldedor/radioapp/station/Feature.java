/*
 * Describes an extra station item (title, optional display title, links, icon name and type) that
 * can be added to an options menu or copied into a Button. The icon is resolved from a drawable
 * name built from the icon or the lowercased title, then by lenient title or icon matching, then
 * by a default. Menu and button results are cached in separate fields, which are also written to
 * the parcel. addToMenu shows a remote image when strImageUrl is set, loaded asynchronously and
 * applied on the UI thread, and shows the built-in menu icon otherwise.
 */
package com.daldedor.radioapp.station;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.daldedor.lib.ImageFunctions;
import com.daldedor.radioapp.R;

public class Feature implements Parcelable, Cloneable {
	public static final int MENU_GROUP_START = 500;
	/**
	 * 500 + 100 - 1 = 599, so the group spans the 100 order values from 500 to 599.
	 */
	public static final int MENU_GROUP_END = MENU_GROUP_START + 100 - 1;

	@SuppressWarnings("WeakerAccess")
	public static final String TYPE_VIDEO_URL = "Video URL";
	@SuppressWarnings("WeakerAccess")
	public static final String TYPE_RSS_FEED = "RSS Feed";

	public String strTitle;
	public String strDisplayTitle;
	public String strIcon;
	public String strTabImageUrl;
	public boolean blnAddLocationToUrl;
	public String strUrl;
	public String strImageUrl;
	public String strRss;
	public String strType;
	/**
	 * -1 means not yet resolved. Button and menu drawables have different name prefixes, so each
	 * variant keeps its own cache.
	 */
	private int intMenuIconResource = -1;
	private int intButtonIconResource = -1;

	public Feature() {//Null constructor for manual definition
		//Nothing
	}

	private Feature(@NonNull Parcel in) {
		readFromParcel(in);
	}

	public int describeContents() {
		return 0;
	}


	public void writeToParcel(@NonNull Parcel dest, int flags) {
		dest.writeString(strTitle);
		dest.writeString(strType);
		dest.writeString(strUrl);
		dest.writeString(strRss);
		dest.writeString(strImageUrl);
		dest.writeInt(blnAddLocationToUrl ? 1 : 0);
		dest.writeString(strIcon);
		dest.writeString(strDisplayTitle);
		dest.writeString(strTabImageUrl);
		// Unlike Button, the cached icon ids are parcelled, so an unparcelled Feature skips the
		// lookup.
		dest.writeInt(intMenuIconResource);
		dest.writeInt(intButtonIconResource);
	}


	private void readFromParcel(@NonNull Parcel in) {
		strTitle				= in.readString();
		strType				= in.readString();
		strUrl				= in.readString();
		strRss				= in.readString();
		strImageUrl			= in.readString();
		blnAddLocationToUrl	= in.readInt() == 1;
		strIcon			    = in.readString();
		strDisplayTitle		= in.readString();
		strTabImageUrl		= in.readString();
		intMenuIconResource 	= in.readInt();
		intButtonIconResource 	= in.readInt();
	}


	public static final Parcelable.Creator<Feature> CREATOR = new Parcelable.Creator<Feature>() {
		public Feature createFromParcel(Parcel in) {
			return new Feature(in);
		}

		public Feature[] newArray(int size) {
			return new Feature[size];
		}
	};

	public Feature clone() throws CloneNotSupportedException {
		return (Feature)super.clone();
	}
	
	public MenuItem addToMenu(final Menu objMenu, final int intMenuID, @NonNull final Context objContext) {
		// Menu order is the id plus MENU_GROUP_START, so item id 3 sorts at 503.
		final MenuItem objMenuItem = objMenu.add(R.id.menuFeaturesGroup, intMenuID, (intMenuID + MENU_GROUP_START), getDisplayTitle());
		//Load the image url if there is one, otherwise use the built-in icon
		if(strImageUrl != null && !strImageUrl.isEmpty()) {
			// The image is requested at 30 by 30 to match the built-in 30dp icons.
			ImageFunctions.getFrescoImageDataSource(objContext, strImageUrl, 30, 30).subscribe(new BaseBitmapDataSubscriber() {
				@Override
				protected void onNewResultImpl(@Nullable Bitmap bitmap) {
					if (bitmap != null && !bitmap.isRecycled()) {
						// The pipeline's bitmap is only valid during this callback, so a copy is
						// kept for the menu icon.
						Bitmap objBitmapCopy = bitmap.copy(bitmap.getConfig(), true);
						objMenuItem.setIcon(new BitmapDrawable(objContext.getResources(), objBitmapCopy));
					} else { //No image. Substitute in default icon
						objMenuItem.setIcon(R.drawable.menu_blank_blue_30dp);
					}
				}
				
				@Override
				protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
					objMenuItem.setIcon(R.drawable.menu_blank_blue_30dp); //No image. Substitute in default icon
				}
			}, UiThreadImmediateExecutorService.getInstance());
		} else {
			// getIconDrawable uses the menu variant of the icon lookup.
			objMenuItem.setIcon(getIconDrawable(objContext));
		}
		return objMenuItem;
	}

	@SuppressWarnings("unused")
	private int getIconResource(@NonNull Context objContext) {
		return getIconResource(objContext, false);
	}

	public int getIconResource(@NonNull Context objContext, boolean blnForButton) {

		//Cache returned response for next time in for speed
		if (blnForButton) {
			if (intButtonIconResource > -1) {
				return intButtonIconResource;
			}
		} else {
			if (intMenuIconResource > -1) {
				return intMenuIconResource;
			}
		}

		int intReturn = 0;
		//Look up the drawable by icon name, or by title if no icon is set
		if (strIcon != null) {
			// For example, strIcon "news" with blnForButton true looks up "button_news_30dp".
			intReturn = objContext.getResources().getIdentifier((blnForButton ? "button" : "menu") + "_" + strIcon + "_30dp", "drawable", objContext.getPackageName());
		} else {
			// strTitle must not be null here. A title such as "Gig Guide" builds "menu_gig
			// guide_30dp", which contains a space and so matches no drawable; that falls through
			// to the title matching below, which maps "gig guide".
			intReturn = objContext.getResources().getIdentifier((blnForButton ? "button" : "menu") + "_" + strTitle.toLowerCase() + "_30dp", "drawable", objContext.getPackageName());
		}
		//Not found by name so match on the title, then the icon string
		if (intReturn == 0) {
			// The title is tried first, then the icon string, each through the same lenient
			// matcher.
			intReturn = getResourceForTitle(strTitle, blnForButton);
		}
		if (intReturn == 0) {
			intReturn = getResourceForTitle(strIcon, blnForButton);
		}
		//If we still don't have one use the default icon
		if (intReturn == 0) {
			if (blnForButton) {
				intReturn = R.drawable.button_other_30dp;
			} else {
				intReturn = R.drawable.menu_blank_blue_30dp;
			}
		}

		//Cache returned response for next time and return
		if (blnForButton) {
			intButtonIconResource = intReturn;
		} else {
			intMenuIconResource = intReturn;
		}
		return intReturn;
	}
	
	private int getResourceForTitle(String strTitle, boolean blnForButton) {
		if (strTitle == null) {
			return 0;
		}
		//More lenient matching
		if (strTitle.toLowerCase().contains("news")) { // News title
			return (blnForButton ? R.drawable.button_news_30dp : R.drawable.menu_news_30dp);
		} else if (strTitle.toLowerCase().contains("of the year")) { // "... of the year" title
			return (blnForButton ? R.drawable.button_favourite_30dp : R.drawable.menu_favourite_30dp);
		}

		// Exact lowercase matches only, so "Win!" matches but "Win" does not. "contact us" gives
		// an email icon in menus but the generic icon on buttons.
		switch (strTitle.toLowerCase()) {
			case "on demand":
			case "listen again":
				return (blnForButton ? R.drawable.button_ondemand_30dp : R.drawable.menu_ondemand_30dp);
			case "competitions":
			case "win!":
				return (blnForButton ? R.drawable.button_win_30dp : R.drawable.menu_win_30dp);
			case "events":
			case "whats on":
			case "what's on":
				return (blnForButton ? R.drawable.button_whatson_30dp : R.drawable.menu_whatson_30dp);
			case "shows":
			case "presenters":
				return (blnForButton ? R.drawable.button_schedule_30dp : R.drawable.menu_schedule_30dp);
			case "voucher shop":
				return (blnForButton ? R.drawable.button_shop_30dp : R.drawable.menu_shop_30dp);
			case "appeals":
				return (blnForButton ? R.drawable.button_favourite_30dp : R.drawable.menu_favourite_30dp);
			case "weather, surf and traffic":
				return (blnForButton ? R.drawable.button_weather_30dp : R.drawable.menu_weather_30dp);
			case "traffic and travel":
				return (blnForButton ? R.drawable.button_travel_30dp : R.drawable.menu_travel_30dp);
			case "contact us":
				return (blnForButton ? R.drawable.button_other_30dp : R.drawable.menu_email_30dp);
			case "website":
				return (blnForButton ? R.drawable.button_other_30dp : R.drawable.menu_other_30dp);
			case "gig guide":
				return (blnForButton ? R.drawable.button_gigguide_30dp : R.drawable.menu_gigguide_30dp);
			// 0 tells the caller to try the next fallback.
			default:
				return 0;
		}
	}
	
	private Drawable getIconDrawable(@NonNull Context objContext) {
		Drawable objReturn = null;
		int intResourceID = getIconResource(objContext);
		if (intResourceID > 0) {
			objReturn = ContextCompat.getDrawable(objContext, intResourceID);
		}		
		return objReturn;
	}

	public String getDisplayTitle() {
		String strReturn;
		// A display title is preferred even when empty, and "" comes back only when both titles
		// are null.
		if (strDisplayTitle != null) {
			strReturn = strDisplayTitle;
		} else if (strTitle != null) {
			strReturn = strTitle;
		} else {
			strReturn = "";
		}
		return strReturn;
	}

}
