/*
 * Fills a list view with favourite now-playing items, one row per item, showing the station icon,
 * track title and artist. Each row's station is looked up by the item's station ID in the list of
 * stations given. Rows are recycled through a ViewHolder kept in the row's tag. The adapter reads
 * the caller's lists directly, so changes to the lists appear after the caller notifies the
 * adapter.
 */
package com.daldedor.radioapp.station.transmitter;

import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;

import java.util.ArrayList;

public class NowPlayingItemAdapter extends BaseAdapter {
    private final LayoutInflater objInflater;
    private final AppCompatActivity objActivity;
    private final ArrayList<NowPlayingItem> arrFavouriteNowPlayingItems;
    private final ArrayList<Station> arrStations;

    public NowPlayingItemAdapter(AppCompatActivity objActivity, ArrayList<NowPlayingItem> arrFavouriteNowPlayingItems,
                                 ArrayList<Station> arrStations) {
        this.objActivity = objActivity;
        objInflater = this.objActivity.getLayoutInflater();

        // Both lists are read on every getCount and getView call rather than copied, so they must
        // not be changed while the list is being laid out.
        this.arrFavouriteNowPlayingItems = arrFavouriteNowPlayingItems;
        this.arrStations = arrStations;

    }

    @Override
    public int getCount() {
        return arrFavouriteNowPlayingItems.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object or stable ID is provided; code that handles a click has to index the
        // favourites list by position itself.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout objRow;

        ViewHolder objViewHolder;

        NowPlayingItem objCurrentItem;

        // A recycled view is assumed to be a LinearLayout built here, carrying its ViewHolder in
        // the tag.
        if (convertView == null) {
            objRow = (LinearLayout) objInflater.inflate(R.layout.favourite_row, parent, false);
            objViewHolder = new ViewHolder();
            objViewHolder.objStationIcon = (SimpleDraweeView) objRow.findViewById(R.id.favouriteRowImage);
            objViewHolder.objTitle = (TextView) objRow.findViewById(R.id.favouriteRowTrackTitle);
            // The white text colour is set only when a row is inflated; recycled rows keep it.
            objViewHolder.objTitle.setTextColor(Color.WHITE);
            objViewHolder.objArtist = (TextView) objRow.findViewById(R.id.favouriteRowTrackArtist);
            objViewHolder.objArtist.setTextColor(Color.WHITE);
            objViewHolder.objAction = (ImageView) objRow.findViewById(R.id.favouriteRowAction);

            objRow.setTag(objViewHolder);
        } else {
            objRow = (LinearLayout) convertView;
            objViewHolder = (ViewHolder) objRow.getTag();
        }

        objCurrentItem = arrFavouriteNowPlayingItems.get(position);

        Station objStation = Station.getStationByID(arrStations, objCurrentItem.strStationID);
        // The icon is cleared first, so a reused row whose station is unknown, or whose icon fails
        // to load, shows none rather than another item's.
        objViewHolder.objStationIcon.setImageDrawable(null);
        if (objStation != null) {
            try {
                // Icon loading errors are swallowed so that one station cannot break the whole
                // list; the row keeps the cleared icon.
                objStation.setIconImage(objActivity, objViewHolder.objStationIcon);
            } catch (Exception e) { }
        }

        // Title and artist are set on every call, so a recycled row never keeps the previous
        // item's text.
        objViewHolder.objTitle.setText(objCurrentItem.objTrack.strTitle);
        objViewHolder.objArtist.setText(objCurrentItem.objTrack.objArtist.strName);

        return objRow;
    }

    private static class ViewHolder {
        SimpleDraweeView objStationIcon;
        TextView objTitle;
        TextView objArtist;
        ImageView objAction;
    }
}
