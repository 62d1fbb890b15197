package com.daldedor.radioapp.rss;

import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.daldedor.lib.ImageFunctions;
import com.daldedor.radioapp.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RSS Feed Adapter
 *
 */
public class Adapter extends BaseAdapter {

    /**
     * Main RSS Adapter class variables
     *
     * Constructor objects:
     *
     * objActivity          AppCompatActivity   This is the activity on which this adapter is being displayed
     * intSkipAtStart       int                 You can skip the first n number of items
     * arrItems             ArrayList<Item>     This is the ArrayList of Item objects
     *
     *
     * Additional objects:
     *
     * intColumns           int                 Number of columns displayed in the ListView
     * intLayout            int                 XML resource path for the layout to use
     */

    // Constructor objects
    private final AppCompatActivity objActivity;
    private int intSkipAtStart;
    private ArrayList<Item> arrItems;


    // Additional objects
    private int intColumns;
    private int intLayout;


    /**
     * Main RSS Adapter class functions
     *
     */

    // Constructor function
    public Adapter(AppCompatActivity objActivityReference, Feed feedObject) {

        // Store context for later use
        objActivity = objActivityReference;

        // Set skip to 0
        intSkipAtStart = 0;

        // Initialise array list of items
        arrItems = new ArrayList<>();

        // Add contents of feed object arraylist to adapter arraylist of items
        arrItems.addAll(feedObject.arrItems);

        // Set XML layout to use plus number of columns
        setLayout(feedObject);
    }

    public Adapter(AppCompatActivity objActivityReference, Feed feedObject, int intSkip) {

        // Store context for later use
        objActivity = objActivityReference;

        // Set skip at start
        intSkipAtStart = intSkip;

        // Initialise array list of items
        arrItems = new ArrayList<>();

        // Add contents of feed object arraylist to adapter arraylist of items
        arrItems.addAll(feedObject.arrItems);

        // Set XML layout to use plus number of columns
        setLayout(feedObject);
    }

    // Sets XML layout to use
    private void setLayout(Feed objFeed) {

        if (objFeed.intPostProcessAction == Feed.POST_PROCESS_LISTEN_AGAIN_GROUP_SHOWS
                || (objActivity.getPackageName().equalsIgnoreCase("com.daldedor.mymusicradio") && (objFeed.strTitle.equalsIgnoreCase("Listen again") || objFeed.strTitle.equalsIgnoreCase("Featured Shows - Listen Again")))) {
            // Featured Shows listen again will display an image next to each row
            intLayout = R.layout.rss_row_large_image;
        } else {
            // Just uses text
            intLayout = R.layout.rss_row;
        }

        // Sets number of columns
        intColumns = objActivity.getResources().getInteger(R.integer.rssListViewColumns);
    }

    // Gets count of Item objects in the arraylist
    @Override
    public int getCount() {
        if (arrItems != null) {
            // Arithmetic in double so ceil rounds a partly filled last row up; for example 7
            // items, skip 1, 2 columns gives (7 - 1) / 2 = 3 rows, and 8 items gives ceil(3.5) =
            // 4.
            double dblListCount = arrItems.size();
            dblListCount -= intSkipAtStart;
            // intColumns comes from a resource; a value of 0 gives an infinite or NaN double,
            // which the int cast turns into Integer.MAX_VALUE or 0.
            dblListCount /= intColumns;
            return (int) (Math.ceil(dblListCount));
        }

        return 0;
    }

    // Gets the first Item object of row j, taking into account skip and number of columns as getView does
    @Override
    public Item getItem(int j) {

        // Skip handling
        if ((j * intColumns) + intSkipAtStart < arrItems.size()) {
            return arrItems.get((j * intColumns) + intSkipAtStart);
        }

        // A row past the end falls back to the last item; an empty list throws here.
        return arrItems.get(arrItems.size() - 1);
    }

    public Item getRssItem(int j) {
        return getItem(j);
    }

    // Item IDs are not used, always returns 0
    @Override
    public long getItemId(int j) {
        // Row IDs are not distinct, so callers cannot tell rows apart by ID.
        return 0;
    }

    // Gets the ListView view of the j-th item
    // Uses ViewHolder pattern
    @Override
    public View getView(int j, View objConvertView, ViewGroup objGroup) {

        // Declare viewholder and group
        ViewHolder objViewHolder;
        ConstraintLayout objConstraintLayout;

        // Every row is inflated from the same intLayout, so a recycled view always has matching
        // view IDs for the ViewHolder.
        if (objConvertView == null) {
            // No reusable convert view, inflate a new group
            objConstraintLayout = (ConstraintLayout) objActivity.getLayoutInflater().inflate(intLayout, objGroup, false);
            objViewHolder = new ViewHolder();
            objViewHolder.objTitle = objConstraintLayout.findViewById(R.id.rssRowTitle);
            objViewHolder.objImage = objConstraintLayout.findViewById(R.id.rssRowImage);
            objViewHolder.objCategory = objConstraintLayout.findViewById(R.id.rssRowCategory);

            // Only need the following 4 for multiple columns
            objViewHolder.objGroup2 = objConstraintLayout.findViewById(R.id.rssRowRight);
            objViewHolder.objTitle2 = objConstraintLayout.findViewById(R.id.rssRowTitle2);
            objViewHolder.objImage2 = objConstraintLayout.findViewById(R.id.rssRowImage2);
            objViewHolder.objCategory2 = objConstraintLayout.findViewById(R.id.rssRowCategory2);

            // Remember group and viewholder
            objConstraintLayout.setTag(objViewHolder);
        } else {
            // Re-use convert view
            objConstraintLayout = (ConstraintLayout) objConvertView;
            objViewHolder = (ViewHolder) objConvertView.getTag();
        }

        // Retrieve Item objects to display and calculate new position taking into account skip and number of columns
        int intNewPosition = (j * intColumns) + intSkipAtStart;

        if (intNewPosition < arrItems.size()) {
            displayRowItem(arrItems.get(intNewPosition), objViewHolder.objCategory, objViewHolder.objTitle, objViewHolder.objImage);
        } else {
            // A blank row is shown instead of throwing when the final row has no item for the
            // first slot.
            displayRowItem(null, objViewHolder.objCategory, objViewHolder.objTitle, objViewHolder.objImage);
        }

        // Only two slots are wired, so a column count above 2 shows just the first two items of
        // each row and the rest are never displayed.
        if (intColumns > 1) {

            if (intNewPosition + 1 < arrItems.size()) {
                // The second-column views are passed unchecked; displayRowItem skips null title,
                // category and image views.
                displayRowItem(arrItems.get(intNewPosition + 1), objViewHolder.objCategory2, objViewHolder.objTitle2, objViewHolder.objImage2);

                if (objViewHolder.objGroup2 != null) {
                    // Make visible (necessary if a blank had previously been displayed)
                    objViewHolder.objGroup2.setVisibility(View.VISIBLE);
                }
            } else if (objViewHolder.objGroup2 != null) {
                // Make invisible (but don't replace contents)
                objViewHolder.objGroup2.setVisibility(View.INVISIBLE);
            }
        }

        return objConstraintLayout;
    }

    // Takes an Item object, and displays in category, title and image views, and processes category
    private void displayRowItem(Item objRowItem, TextView objCategory, TextView objTitle, SimpleDraweeView objImage) {

        // This path calls the views without null checks, so it assumes category, title and image
        // exist; a layout lacking one of them throws here.
        if (objRowItem == null) {
            objCategory.setText("");
            objTitle.setText("");
            objImage.setImageResource(R.drawable.blank);
            return;
        }

        // Titles may have the extended format "TITLE [X News at 3 May]"
        // To make the titles shorter and more user-friendly, instead display "TITLE" and "X News at 3 May"
        // Do this by setting category to category provided, or regex
        String strTitle = objRowItem.strTitle;

        if (objCategory != null) {

            // A category supplied by the feed wins, and the title is then shown unsplit.
            if (objRowItem.strCategory != null && !objRowItem.strCategory.isEmpty()) {
                objCategory.setVisibility(View.VISIBLE);
                objCategory.setText(objRowItem.strCategory);
            } else {

                // Default regex used to split category from RSS item
                Pattern pt = Pattern.compile("^([^\\[]*) \\[(.*)? at ([^\\]]*)\\]$");
                // A null title is matched as empty, so it shows no category.
                Matcher m = pt.matcher(strTitle == null ? "" : strTitle);

                if (m.find()) {

                    objCategory.setText(m.group(2) + " at " + m.group(3));
                    objCategory.setVisibility(View.VISIBLE);
                    strTitle = m.group(1);

                } else {

                    // GONE gives the category's space back to the title whenever there is nothing
                    // to show.
                    objCategory.setVisibility(View.GONE);

                }
            }
        }

        if (objTitle != null) {
            if (strTitle == null)
                strTitle = "";
            objTitle.setText(strTitle);
        }

        // Image
        if (objImage != null) {
            // R.drawable.blank is used as the default image, the same image a blank slot shows.
            ImageFunctions.setSimpleDraweeViewUrlAndDefault(objActivity, objImage, objRowItem.strThumbnail, R.drawable.blank);
        }

    }

    /**
     * ViewHolder pattern
     *
     */
    private static class ViewHolder {
        TextView objTitle;
        SimpleDraweeView objImage;
        TextView objCategory;

        // Next 4 only necessary if displaying 2 columns
        Group objGroup2;
        TextView objTitle2;
        SimpleDraweeView objImage2;
        TextView objCategory2;
    }
}
