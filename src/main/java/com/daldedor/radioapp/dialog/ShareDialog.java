package com.daldedor.radioapp.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

/**
 * Displays options for sharing a song - or, for a favourite, buying it or removing it
 * from the favourites.
 */
public class ShareDialog extends DialogFragment {

    // keys for the arguments we are sending to the dialog
    private static final String KEY_STATION = "com.daldedor.radioapp.dialog.ShareDialog.station";
    private static final String KEY_NOW_PLAYING = "com.daldedor.radioapp.dialog.ShareDialog.nowplaying";
    /**
     * The package name is stored in the arguments but not read in this class.
     */
    private static final String KEY_PACKAGE_NAME = "com.daldedor.radioapp.dialog.ShareDialog.package_name";
    /**
     * Chooses the favourite layout and enables the buy and remove buttons.
     */
    private static final String KEY_FAVOURITE = "com.daldedor.radioapp.dialog.ShareDialog.favourite";
    /**
     * Read only when the favourite flag is true.
     */
    private static final String KEY_FAVOURITE_LIST_POSITION = "com.daldedor.radioapp.dialog.ShareDialog.favourite_list_position";



    /**
     * Standard parameter free constructor.
     */
    public ShareDialog() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * Standard Android pre-screen creation method, called when the
     * screen is about to be created.  Sets the style used for the
     * dialog.
     *
     * @param objSavedInstanceState
     *              May contain the saved state of this screen
     *              (From android documentation)
     */
    @Override
    public void onCreate(Bundle objSavedInstanceState) {
        // Applies the shared dialog theme before any view is created.
        super.onCreate(objSavedInstanceState);
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.DefaultDialogTheme);
    }

    /**
     * Each button looks up the activity as this listener when clicked and skips the call if there
     * is no activity.
     */
    public interface ShareDialogListener {
        void onShareDialogBuy(Station objStation, NowPlayingItem objNowPlayingItem);
        void onShareDialogShareEmail(Station objStation, NowPlayingItem objNowPlayingItem);
        void onShareDialogShareTweet(Station objStation, NowPlayingItem objNowPlayingItem);
        void onShareDialogShareFacebook(Station objStation, NowPlayingItem objNowPlayingItem);
        void onShareDialogRemoveFromFavourites(int intSelectedFavouriteItem);
    }

    /**
     * You should only call this method to create fragment instances,
     * or the onCreate method might not work properly (especially if the
     * Android OS has to recreate the object for some reason
     *
     * @param objStation    The station to display.
     * @param objNowPlayingItem    the now playing item with the album and artwork
     * @param strPackageName    The name of the master app
     * @return The dialog fragment
     */
    public static ShareDialog newInstance(Station objStation, NowPlayingItem objNowPlayingItem, String strPackageName) {
        // The plain share variant stores false for the favourite flag and no list position.
        Bundle args = new Bundle();
        args.putParcelable(KEY_STATION, objStation);
        args.putParcelable(KEY_NOW_PLAYING, objNowPlayingItem);
        args.putString(KEY_PACKAGE_NAME, strPackageName);
        args.putBoolean(KEY_FAVOURITE, false);
        ShareDialog f = new ShareDialog();
        f.setArguments(args);
        return f;
    }

    /**
     * You should only call this method to create fragment instances,
     * or the onCreate method might not work properly (especially if the
     * Android OS has to recreate the object for some reason
     *
     * @param objStation    The station to display.
     * @param objNowPlayingItem    the now playing item with the album and artwork
     * @param strPackageName    The name of the master app
     * @param intSelectedFavouriteItem  The currently selected favourite
     * @return The dialog fragment
     */
    public static ShareDialog newInstanceForFavourite(Station objStation, NowPlayingItem objNowPlayingItem, String strPackageName, int intSelectedFavouriteItem) {
        // The favourite variant also stores the list position, which is passed back when the item
        // is removed.
        Bundle args = new Bundle();
        args.putParcelable(KEY_STATION, objStation);
        args.putParcelable(KEY_NOW_PLAYING, objNowPlayingItem);
        args.putString(KEY_PACKAGE_NAME, strPackageName);
        args.putBoolean(KEY_FAVOURITE, true);
        args.putInt(KEY_FAVOURITE_LIST_POSITION, intSelectedFavouriteItem);
        ShareDialog f = new ShareDialog();
        f.setArguments(args);
        return f;
    }

    /**
     * Standard Android method to creates the dialog
     *
     * (From android documentation)
     */
    @Override
    public View onCreateView(LayoutInflater objInflater, ViewGroup objViewParent, Bundle objSavedInstanceState)
    {
        // The fragment arguments.
        Bundle bndArguments = getArguments();
        // The dialog that is currently active
        Dialog objDialog = this.getDialog();
        // Temp reference to the view.
        View objView;
        // Set the screen title
        if (bndArguments.getBoolean(KEY_FAVOURITE)) {
            // The two layouts differ; the favourite one must contain the buy and remove buttons
            // looked up below.
            objView = objInflater.inflate(R.layout.favourite_dialog, objViewParent);     // Show the favourite dialog layout
            objDialog.setTitle(R.string.favourite_dialog_title);
        }
        else {
            objView = objInflater.inflate(R.layout.share_dialog, objViewParent);     // Show the share dialog layout
            objDialog.setTitle(R.string.share_dialog_title);
        }
        // The station
        final Station objStation = bndArguments.getParcelable(KEY_STATION);
        // The now playing item
        final NowPlayingItem objNowPlayingItem = bndArguments.getParcelable(KEY_NOW_PLAYING);

        // Without a station or a now playing item, the layout is returned with nothing filled in
        // and no buttons wired.
        if ((objStation != null) && (objNowPlayingItem != null))
        {
            // The station logo
            SimpleDraweeView iconStationLogo = (SimpleDraweeView)objView.findViewById(R.id.shareDialogStationLogo);
            // If the image exists in non-drawable format (such as in drawable folders), do
            // this instead, where placeholder is the default image of progress
            if (iconStationLogo != null) {
                objStation.setIconImage(objDialog.getContext(), iconStationLogo);
                // The logo background is set only for this top-level package, using the station's
                // app_background colour or the default background colour.
                if (Station.getTopLevelPackageName(objDialog.getContext()).equalsIgnoreCase(Station.PACKAGE_RHEMA)) {
                    iconStationLogo.setBackgroundColor(objStation.getColour("app_background", ContextCompat.getColor(objInflater.getContext(), R.color.background)));
                }
            }

            // The cover art
            SimpleDraweeView iconCoverArt = (SimpleDraweeView) objView.findViewById(R.id.shareDialogCoverArt);
            // An empty or null cover-art URL leaves whatever image the layout already provides.
            String strImageURL = objNowPlayingItem.getCoverArtURL();
            // If the image exists in non-drawable format (such as in drawable folders), do
            // this instead, where placeholder is the default image of progress
            if ((iconCoverArt != null) && (strImageURL != null) && (!strImageURL.isEmpty()))
                iconCoverArt.setImageURI(strImageURL);

            // The track title
            TextView lblTrackTitle = (TextView) objView.findViewById(R.id.shareDialogTrackTitle);
            // Assumes the track and its artist are set on the now playing item; only the views are
            // null-checked.
            if (lblTrackTitle != null)
                lblTrackTitle.setText(objNowPlayingItem.objTrack.strTitle);

            // The track artist
            TextView lblTrackArtist = (TextView) objView.findViewById(R.id.shareDialogTrackArtist);
            if (lblTrackArtist != null)
                lblTrackArtist.setText(objNowPlayingItem.objTrack.objArtist.strName);

            // The share buttons
            Button cmdEmail = (Button) objView.findViewById(R.id.cmdShareDialogEmail);
            cmdEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View objView) {
                    ShareDialogListener objListener = (ShareDialogListener) getActivity();
                    if (objListener != null)
                        objListener.onShareDialogShareEmail(objStation, objNowPlayingItem);
                }
            });
            // The email, Twitter and Facebook buttons are not null-checked, so both layouts must
            // contain them.
            Button cmdTwitter = (Button) objView.findViewById(R.id.cmdShareDialogTwitter);
            cmdTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View objView) {
                    ShareDialogListener objListener = (ShareDialogListener) getActivity();
                    if (objListener != null)
                        objListener.onShareDialogShareTweet(objStation, objNowPlayingItem);
                }
            });
            Button cmdFacebook = (Button) objView.findViewById(R.id.cmdShareDialogFacebook);
            // Facebook sharing is offered only when the station has a non-empty Facebook app ID.
            if ((objStation.strFacebookAppID != null) && (objStation.strFacebookAppID.length() > 0)) {
                cmdFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View objView) {
                        ShareDialogListener objListener = (ShareDialogListener) getActivity();
                        if (objListener != null)
                            objListener.onShareDialogShareFacebook(objStation, objNowPlayingItem);
                    }
                });
            }
            else
                // Disable the Facebook option if the station has no Facebook support
                cmdFacebook.setEnabled(false);

            // Wire up the buy button and remove from favourites button
            if (bndArguments.getBoolean(KEY_FAVOURITE)) {
                // Buy and remove exist only in the favourite layout, so they are looked up only in
                // that mode.
                Button cmdBuy = (Button) objView.findViewById(R.id.cmdFavouriteDialogBuy);
                cmdBuy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View objView) {
                        ShareDialogListener objListener = (ShareDialogListener) getActivity();
                        if (objListener != null)
                            objListener.onShareDialogBuy(objStation, objNowPlayingItem);
                    }
                });
                // The currently selected favourite
                final int intSelectedFavouriteItem = bndArguments.getInt(KEY_FAVOURITE_LIST_POSITION);
                // The position is captured when the view is created, so it is whatever the list
                // position was when the dialog opened.
                Button cmdDelete = (Button) objView.findViewById(R.id.cmdFavouriteRemove);
                cmdDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View objView) {
                        ShareDialogListener objListener = (ShareDialogListener) getActivity();
                        if (objListener != null)
                            objListener.onShareDialogRemoveFromFavourites( intSelectedFavouriteItem );
                    }
                });
            }

        }

        // Returned in every case, even when the arguments were incomplete.
        return objView;
    }
}
