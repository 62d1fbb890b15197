/*
 * Feeds a list or grid with one view per Button in the station's arrButtons list. The tint and
 * selected colours are read once from the station's "tint" and "secondary" colours, falling back
 * to R.color.text. getView reuses recycled views through a ViewHolder tag, then sets the title and
 * the image (the image URL with the button's icon resource as fallback), and marks selection by
 * background in the legacy layout or by tinting the image otherwise.
 */
package com.daldedor.radioapp.station;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.daldedor.lib.ImageFunctions;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;

public class ButtonsAdapter extends BaseAdapter {

	private final AppCompatActivity objActivity;
	private Station objCurrentStation;
	private int intTintColour, intSelectedColour;

	public ButtonsAdapter(@NonNull AppCompatActivity objContext, @NonNull Station objStation) {
		super();
		objActivity = objContext;
		objCurrentStation = objStation;
		// The tint colours titles and unselected icons, and intSelectedColour colours the selected
		// icon in the non-legacy layout.
		intTintColour = objCurrentStation.getColour("tint", ContextCompat.getColor(objContext, R.color.text));
		intSelectedColour = objCurrentStation.getColour("secondary", ContextCompat.getColor(objContext, R.color.text));
	}

	public int getCount() {
		int intReturn = 0;
		// A null list counts as zero items; getItem and getView index the list directly, so they
		// rely on being called only for positions below this count.
		if (objCurrentStation.arrButtons != null) {
			intReturn = objCurrentStation.arrButtons.size();
		}
		return intReturn;
	}

	public Button getItem(int intPosition) {
		return objCurrentStation.arrButtons.get(intPosition);
	}

	public long getItemId(int intPosition) {
		// Every row reports id 0.
		return 0;
	}

	public @NonNull View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		ConstraintLayout objButtonContainer;
		ViewHolder objHolder;
		// A fresh view caches its child lookups in a holder stored as the tag, so recycled views
		// skip findViewById.
		if (convertView == null) {
			objButtonContainer = (ConstraintLayout) objActivity.getLayoutInflater().inflate(R.layout.button, parent, false);
			objHolder = new ViewHolder();
			objHolder.objTitle = objButtonContainer.findViewById(R.id.buttonText);
			if (objHolder.objTitle != null) {
				// White is only the starting colour; a non-empty title replaces it with the tint
				// below.
				objHolder.objTitle.setTextColor(Color.WHITE);
			}
			objHolder.objImage = objButtonContainer.findViewById(R.id.buttonImage);
			objButtonContainer.setTag(objHolder);
		} else {
			objButtonContainer = (ConstraintLayout) convertView;
			objHolder = (ViewHolder) objButtonContainer.getTag();
		}
		Button objButton = objCurrentStation.arrButtons.get(position);
		// An empty or null title clears a recycled view's previous text.
		if (objButton.strTitle != null && !objButton.strTitle.isEmpty()) {
			objHolder.objTitle.setText(objButton.strTitle);
			objHolder.objTitle.setTextColor(intTintColour);
		} else if (objHolder.objTitle != null) {
			objHolder.objTitle.setText(null);
		}
		// getIconResource caches on the Button, so rebinding the same button does not repeat the
		// resource lookup.
		ImageFunctions.setSimpleDraweeViewUrlAndDefault(objActivity, objHolder.objImage, objButton.strImageUrl, objButton.getIconResource(objActivity));
		// In the legacy layout, selection is shown by a grey or black background. Otherwise the
		// image is tinted with SRC_IN, which swaps every visible pixel's colour for one colour and
		// keeps its alpha.
		if (objActivity.getResources().getBoolean(R.bool.usingLegacyLayout)) {
			if (objButton.blnSelected) {
				objButtonContainer.setBackgroundResource(R.drawable.button_legacy_background_grey);
			} else {
				objButtonContainer.setBackgroundResource(R.drawable.button_legacy_background_black);
			}
		} else {
			objHolder.objImage.setColorFilter((objButton.blnSelected ? intSelectedColour : intTintColour), PorterDuff.Mode.SRC_IN);
		}

		return objButtonContainer;
	}

	private static class ViewHolder {
		TextView objTitle;
		SimpleDraweeView objImage;
	}


}
