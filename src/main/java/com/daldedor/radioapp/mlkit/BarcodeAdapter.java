/*
 * Feeds a ListView with one row per scanned barcode, taken from a shared LinkedHashMap in
 * insertion order. Each row shows a spinner while the barcode is CHECKING, a thumbs-up for
 * RECOGNISED_VALID and a thumbs-down for any other status. The row also shows the raw code, an
 * optional product code, the details text and any purchase, expiry and redemption lines. The
 * caller is expected to call notifyDataSetChanged when a Barcode listener fires or the map
 * changes.
 */
package com.daldedor.radioapp.mlkit;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daldedor.radioapp.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * This class manages the graphics inflation for the list of scanned vouchers
 */
@SuppressWarnings("WeakerAccess")
public class BarcodeAdapter extends BaseAdapter {
    private final Context objContext;
    private final LayoutInflater objInflater;
    /**
     * The map is held by reference, so entries added or changed by the owner appear after the next
     * notifyDataSetChanged.
     */
    private LinkedHashMap<String, Barcode> arrBarcodes;

    public BarcodeAdapter(LayoutInflater pInflater, LinkedHashMap<String, Barcode> pBarcodes) {
        objContext = pInflater.getContext();
        objInflater = pInflater;
        arrBarcodes = pBarcodes;
    }

    private static class ViewHolder {
        TextView objCode;
        TextView objInfo;
        ImageView objStatus;
        ProgressBar objSpinner;
        ImageView objMoreInfo;
    }

    @Override
    public int getCount() {
        return arrBarcodes.size();
    }

    @Override
    public Barcode getItem(int intPos) {
        // Copies the map values into a new list on every call, so each lookup costs time in
        // proportion to the map size. Position 0 is the earliest inserted barcode.
        return new ArrayList<>(arrBarcodes.values()).get(intPos);
    }

    @Override
    public long getItemId(int intPos) {
        // Every row reports the id 0.
        return 0;
    }

    @Override
    public View getView(int intPos, View convertView, ViewGroup parent) {
        ConstraintLayout objView;

        ViewHolder objViewHolder;
        // Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a new
        // row is inflated.
        if (convertView == null) {
            objView = (ConstraintLayout) objInflater.inflate(R.layout.voucher_row, parent, false);
            objViewHolder = new ViewHolder();
            objViewHolder.objStatus = objView.findViewById(R.id.VoucherRowStatusImage);
            objViewHolder.objSpinner = objView.findViewById(R.id.VoucherRowStatusCheckingSpinner);
            objViewHolder.objCode = objView.findViewById(R.id.VoucherRowCode);
            objViewHolder.objInfo = objView.findViewById(R.id.VoucherCodeInfo);
            objViewHolder.objMoreInfo = objView.findViewById(R.id.VoucherCodeShowDetails);
            objView.setTag(objViewHolder);
        }
        else {
            objView = (ConstraintLayout)convertView;
            objViewHolder = (ViewHolder) objView.getTag();
        }

        Barcode objBarcode = getItem(intPos);
        // Every status except CHECKING and RECOGNISED_VALID shares the red thumbs-down icon.
        switch(objBarcode.getStatus()) {
            case CHECKING:
                objViewHolder.objSpinner.setVisibility(View.VISIBLE);
                objViewHolder.objStatus.setVisibility(View.INVISIBLE);
                break;
            case RECOGNISED_VALID:
                objViewHolder.objSpinner.setVisibility(View.INVISIBLE);
                objViewHolder.objStatus.setVisibility(View.VISIBLE);
                objViewHolder.objStatus.setImageResource(R.drawable.ic_thumb_up_green_30dp);
                break;
            default:
                objViewHolder.objSpinner.setVisibility(View.INVISIBLE);
                objViewHolder.objStatus.setVisibility(View.VISIBLE);
                objViewHolder.objStatus.setImageResource(R.drawable.ic_thumb_down_red_30dp);
                break;
        }
        String strCode = objBarcode.getFirebaseVisionBarcode().getRawValue();
        // Appends the product code when it is set and differs from the raw code ignoring case: raw
        // "ABC1" with product "P9" shows "ABC1 - P9".
        if (!objBarcode.getProductCode().isEmpty() && !objBarcode.getProductCode().equalsIgnoreCase(strCode))
            strCode += " - "+objBarcode.getProductCode();
        objViewHolder.objCode.setText(strCode);
        String strInfo = "";

        // Timestamps are -1 until the server supplies them, so lines appear only for values the
        // reply included.
        if (objBarcode.getPurchasedTimestamp() > 0)
            strInfo += "Purchased: "+objBarcode.getPurchased()+"\n";
        if (objBarcode.getExpiryTimestamp() > 0)
            strInfo += "Expires: "+objBarcode.getExpiry()+"\n";
        if (objBarcode.getRedeemedTimestamp() > 0)
            strInfo += "Redeemed: "+objBarcode.getRedeemed()+"\n";
        // Adds a leading newline so the date lines start below the details text rather than on the
        // same line.
        if (!strInfo.isEmpty()) {
            strInfo = "\n" + strInfo;
        }
        objViewHolder.objInfo.setText(objBarcode.getDetails()+strInfo);
        // The details control is hidden on every row, including recycled ones.
        objViewHolder.objMoreInfo.setVisibility(View.GONE);

        return(objView);
    }
}
