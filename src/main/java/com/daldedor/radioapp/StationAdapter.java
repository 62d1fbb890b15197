/*
 * Feeds a ListView with one row per transmitter of each station, flattening the stations given to
 * the constructor into StationAndTransmitter pairs; a station with three transmitters yields three
 * consecutive rows. Each row shows the station's prefix and icon, a name, the transmitter's
 * now-playing text, and a VU meter. The meter appears only on the row whose flattened index equals
 * the selected position. Rows are recycled through a ViewHolder stored in the row's tag, so
 * getView resets every field on each bind.
 */
package com.daldedor.radioapp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.daldedor.radioapp.station.StationAndTransmitter;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.util.ArrayList;

public class StationAdapter extends BaseAdapter {
	private final Context objContext;
	private final LayoutInflater objInflater;

	private ArrayList<StationAndTransmitter> arrStationsAndTransmitters;
	/**
	 * An index into the flattened list, not the stations list; with stations of 2 and 1
	 * transmitters, index 2 selects the second station's only row.
	 */
	private int intSelectedPosition;

	public StationAdapter(LayoutInflater theInflator, ArrayList<Station> theStations, int theSelectedPosition) {
		objContext = theInflator.getContext();
		objInflater = theInflator;
		arrStationsAndTransmitters = new ArrayList<>();
		intSelectedPosition = theSelectedPosition;

		for (Station objStation : theStations) {
			for (int intTransmitterIndex = 0; intTransmitterIndex < objStation.arrTransmitters.size(); intTransmitterIndex++) {
				// Rows follow the order of the stations list and then the transmitter index, which
				// is the order that getView and intSelectedPosition rely on.
				arrStationsAndTransmitters.add(new StationAndTransmitter(objStation, intTransmitterIndex));
			}
		}
	}

	@Override
	public int getCount() {
		return arrStationsAndTransmitters.size();
	}

	@Override
	public StationAndTransmitter getItem(int theIndex) {
		return arrStationsAndTransmitters.get(theIndex);
	}

	@Override
	public long getItemId(int theIndex) {
		return 0;
	}

	@Override
	public View getView(int theIndex, View convertView, ViewGroup parent) {
		ViewHolder objViewHolder;
		LinearLayout rowRoot;

		// A new row is inflated and its child views are looked up once; a recycled row reuses the
		// holder kept in its tag.
		if (convertView == null) {
			rowRoot = (LinearLayout) objInflater.inflate(R.layout.station_row, parent, false);
			objViewHolder = new ViewHolder();
			objViewHolder.objPrefix = (TextView) rowRoot.findViewById(R.id.stationPrefix);
			objViewHolder.objVuMeter = (VuMeterView) rowRoot.findViewById(R.id.stationRowVuMeter);
			objViewHolder.objStationIcon = (SimpleDraweeView) rowRoot.findViewById(R.id.stationRowImage);
			objViewHolder.objName = (TextView) rowRoot.findViewById(R.id.stationRowName);
			objViewHolder.objNowPlaying = (TextView) rowRoot.findViewById(R.id.stationRowNowPlaying);
			rowRoot.setTag(objViewHolder);

		} else {
			rowRoot = (LinearLayout) convertView;
			objViewHolder = (ViewHolder) rowRoot.getTag();
		}

		StationAndTransmitter objStationAndTransmitter = arrStationsAndTransmitters.get(theIndex);

		//Init the prefix
		if (objStationAndTransmitter.objStation.strPrefix == null ||
			objStationAndTransmitter.objStation.strPrefix.isEmpty()) {
			objViewHolder.objPrefix.setVisibility(View.GONE);
			objViewHolder.objPrefix.setText("");
		} else {
			objViewHolder.objPrefix.setVisibility(View.VISIBLE);
			objViewHolder.objPrefix.setText(objStationAndTransmitter.objStation.strPrefix);
		}

		objStationAndTransmitter.objStation.setIconImage(objContext, objViewHolder.objStationIcon);

		String strName = objStationAndTransmitter.objStation.strName;
		// A single-transmitter station shows the station name; with several transmitters, each row
		// shows its own transmitter's name so the rows can be told apart.
		if (objStationAndTransmitter.objStation.arrTransmitters.size() > 1) {
			strName = objStationAndTransmitter.objStation.arrTransmitters.get(objStationAndTransmitter.intTransmitterIndex).strName;
		}

		objViewHolder.objName.setText(strName);


		String strNowPlaying = "";

		NowPlayingItem objNowPlayingItem = objStationAndTransmitter.objStation.arrTransmitters.get(objStationAndTransmitter.intTransmitterIndex).objNowPlayingItem;

		// With no item the text stays empty. An item with neither an artist id above 0 nor an
		// artist name shows the waiting-for-next-track text; otherwise the row shows "title -
		// artist".
		if (objNowPlayingItem != null) {
			if (objNowPlayingItem.objTrack.objArtist.intID > 0 ||
				!objNowPlayingItem.objTrack.objArtist.strName.isEmpty()) {
				strNowPlaying = objNowPlayingItem.objTrack.strTitle + " - " + objNowPlayingItem.objTrack.objArtist.strName;
			} else {
				strNowPlaying = objContext.getResources().getString(R.string.player_waiting_for_next_track);
			}
		}


		objViewHolder.objNowPlaying.setText(strNowPlaying);

		//Show the VU meter on the selected station, coloured with the station's primary colour.
		try {
			// Any exception while setting up the meter is swallowed, and the rest of the row stays
			// bound.
			if (theIndex == intSelectedPosition) {
				if (objViewHolder.objVuMeter != null) {
					objViewHolder.objVuMeter.setVisibility(View.VISIBLE);


					// Apps whose top-level package matches PACKAGE_RHEMA get a white meter; all
					// others use the station's primary colour.
					if (Station.getTopLevelPackageName(objContext).equalsIgnoreCase(Station.PACKAGE_RHEMA)) {
						objViewHolder.objVuMeter.setColor(Color.WHITE);
					} else {
						objViewHolder.objVuMeter.setColor(objStationAndTransmitter.objStation.getColour("primary"));
					}
				}
			} else {
				if (objViewHolder.objVuMeter != null) {
					// INVISIBLE rather than GONE keeps the meter's space, so the row layout does
					// not shift between selected and unselected rows.
					objViewHolder.objVuMeter.setVisibility(View.INVISIBLE);
				}
			}
		} catch (Exception e) { }

		return rowRoot;
	}

	/**
	 * Caches the row's child views so each bind skips repeated lookups.
	 */
	private static class ViewHolder {
		TextView objPrefix;
		VuMeterView objVuMeter;
		SimpleDraweeView objStationIcon;
		TextView objName;
		TextView objNowPlaying;
	}
}
