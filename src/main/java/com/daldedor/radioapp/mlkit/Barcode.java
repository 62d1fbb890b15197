/*
 * Wraps one scanned barcode and checks it with the station's server in the background as soon as
 * it is built, holding a status plus any purchase, expiry and redemption details from the reply.
 * The constructor sets the status to CHECKING and starts the Validate task. That task POSTs the
 * raw code, follows any redirects and parses the JSON reply into the barcode's fields on a worker
 * thread. It then calls each registered BarcodeListener on the main thread so that views, such as
 * BarcodeAdapter rows, can redraw.
 */
package com.daldedor.radioapp.mlkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.Station;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This class represents a firebase Barcode object, with added support for this
 * app - that is to say, whether or not the barcode is valid, whether it's
 * currently being checked, etc, and allows us to keep track of those for each
 * code scanned, instead of handling those status messages in the scanner itself.
 */
@SuppressWarnings("WeakerAccess")
public class Barcode {
    // Both the whole class, and Validate need to reference it
    private static final String TAG_NAME = "Barcode";

    // The actual firebase object representing the recognised barcode
    private FirebaseVisionBarcode objBarcode;

    // Radioapp station object
    private Station objCurrentStation;

    // Context
    private Context objContext;

    /**
     * CHECKING holds from construction until Validate ends. RECOGNISED_VALID means the server
     * accepted the code, RECOGNISED_INVALID means it was already redeemed, UNRECOGNISED covers
     * other replies and parse errors, and UNABLE_TO_CHECK covers network failures.
     */
    public enum Status {
        CHECKING, RECOGNISED_VALID, RECOGNISED_INVALID, UNRECOGNISED, UNABLE_TO_CHECK
    }

    // The status of the barcode
    private Status objStatus;

    // These are additional data fields we fetch from barcode API
    private String strDetails, strProductCode, strPurchased, strExpires, strRedeemed;
    /**
     * Times are stored in milliseconds, converted from the server's seconds, and stay -1 when the
     * reply gave none; BarcodeAdapter shows a date line only when its timestamp is above zero.
     */
    private long intPurchasedTimestamp, intExpiresTimestamp, intRedeemedTimestamp;

    // Listeners, that might want to know when we're updated
    public interface BarcodeListener {
        /**
         * Called on the main thread from onPostExecute once the check has finished, whatever its
         * outcome.
         */
        void onBarcodeStatusUpdated(Barcode barcode);
    }
    /**
     * Listeners are never removed and are called in the order they were added.
     */
    private ArrayList<BarcodeListener> arrListeners = new ArrayList<>();

    /**
     * Validation starts here, so the status is already CHECKING when the caller gets the object.
     * AsyncTask delivers onPostExecute through the main thread's queue, so a listener added on
     * that thread right after construction is in place before notification.
     */
    public Barcode(Context pContext, Station pStation, FirebaseVisionBarcode pBarcode) {
        // Empty strings and -1 act as "not supplied" markers that the adapter tests for.
        strDetails = strProductCode = strPurchased = strExpires = strRedeemed = "";
        intPurchasedTimestamp = intExpiresTimestamp = intRedeemedTimestamp = -1;
        objContext = pContext;
        objCurrentStation = pStation;
        objBarcode = pBarcode;
        objStatus = Status.CHECKING;
        new Validate(this).execute();
    }

    public FirebaseVisionBarcode getFirebaseVisionBarcode() {
        return objBarcode;
    }

    public Status getStatus() {
        return objStatus;
    }

    public String getDetails(){ return(strDetails); }

    public String getPurchased() { return(strPurchased); }

    public long getPurchasedTimestamp() { return(intPurchasedTimestamp); }

    public String getExpiry() { return(strExpires); }

    public long getExpiryTimestamp() { return(intExpiresTimestamp); }

    public String getRedeemed() { return(strRedeemed); }

    public long getRedeemedTimestamp() { return(intRedeemedTimestamp); }

    public String getProductCode() { return(strProductCode); }

    public void addBarcodeListener(BarcodeListener pListener) {
        arrListeners.add(pListener);
    }

    // Checks the barcode with the server in the background, holding the barcode only weakly
    private static class Validate extends AsyncTask<Void, Void, Void> {
        /**
         * Set to the response body stream and closed after the body is read.
         */
        private InputStream objInputStream;

        // Weak Reference to the barcode being checked
        private final WeakReference<Barcode> objParent;

        /**
         * Only a weak reference is held, so a running check does not keep the barcode alive; if it
         * has been collected, no request is sent and no listener is called.
         */
        Validate(Barcode barcode) {
            super();
            this.objParent = new WeakReference<>(barcode);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Barcode barcode = this.objParent.get();
            if (barcode == null) {
                return(null);
            }
            HttpURLConnection objConnection = null;
            try {
                boolean blnFollowRedirect = true;
                // The endpoint path is appended directly to the station's base URL string.
                String strUserAjaxUrl = barcode.objCurrentStation.strURL + "vp/shop/product-codes/client/redeem/";
                Log.d(TAG_NAME, "strUserAjaxUrl: " + strUserAjaxUrl);
                SharedPreferences objPrefs = barcode.objContext.getSharedPreferences("UKRDRadioAppPreferences", Context.MODE_PRIVATE);
                // Sends the stored login cookies with each request; if none are stored, an empty
                // Cookie header is sent.
                String strCookies = objPrefs.getString("com.daldedor.radioapp.user_cookies", "");
                String strURL = strUserAjaxUrl;
                String strBarcode = barcode.getFirebaseVisionBarcode().getRawValue();
                OutputStream objOS;
                BufferedWriter objWriter;
                while (blnFollowRedirect) {
                    blnFollowRedirect = false;
                    objConnection = (HttpURLConnection) (new URL(strURL)).openConnection();
                    objConnection.setRequestProperty("Cookie", strCookies);
                    objConnection.setRequestMethod("POST");
                    objConnection.setDoOutput(true);
                    // Builds the form body "format=json&codes=<raw value>&reset=0", with the raw
                    // value URL-encoded.
                    Uri.Builder objBuilder = new Uri.Builder()
                            .appendQueryParameter("format", "json")
                            .appendQueryParameter("codes", strBarcode)
                            .appendQueryParameter("reset", "0");
                    String strPost = objBuilder.build().getEncodedQuery();
                    // A request body needs doOutput set before the output stream is opened.
                    objOS = objConnection.getOutputStream();
                    objWriter = new BufferedWriter(new OutputStreamWriter(objOS, "UTF-8"));
                    objWriter.write(strPost);
                    objWriter.flush();
                    objWriter.close();
                    objOS.close();
                    objConnection.connect();
                    // Codes other than the two redirects fall through. For error statuses,
                    // getInputStream below throws an IOException, which ends in UNABLE_TO_CHECK.
                    switch (objConnection.getResponseCode()) {
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_MOVED_PERM:
                            String strLocation = objConnection.getHeaderField("Location");
                            URL objURL = new URL(strURL);
                            URL objNext = new URL(objURL, strLocation);
                            strURL = objNext.toExternalForm();
                            objConnection.disconnect();
                            blnFollowRedirect = true;
                            break;
                    }
                }
                objInputStream = new BufferedInputStream(objConnection.getInputStream());
                try {
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(objInputStream, "UTF-8"), 8);
                    StringBuilder responseStrBuilder = new StringBuilder();
                    String strLine;
                    while ((strLine = streamReader.readLine()) != null)
                        responseStrBuilder.append(strLine).append("\n");
                    objInputStream.close();
                    String strResult = responseStrBuilder.toString();
                    Log.d(TAG_NAME, "Voucher JSON:" + strResult);
                    // The reply is a JSON object keyed by the raw barcode value. If that key is
                    // missing, a JSONException is thrown, which the inner catch turns into
                    // UNRECOGNISED.
                    JSONObject objData = new JSONObject(strResult).getJSONObject(barcode.getFirebaseVisionBarcode().getRawValue());
                    // Server times are in seconds and are multiplied by 1000, so a value of
                    // 1600000000 is stored as 1600000000000 ms.
                    if (objData.getBoolean("ok")) {
                        barcode.objStatus = Barcode.Status.RECOGNISED_VALID;
                        barcode.strProductCode = objData.getString("product_code");
                        barcode.strDetails = "Barcode VALID and has been flagged as redeemed.";
                        barcode.intPurchasedTimestamp = objData.getLong("purchased_timestamp") * 1000L;
                        barcode.strPurchased = objData.getString("purchased");
                        barcode.intExpiresTimestamp = objData.getLong("expires_timestamp") * 1000L;
                        barcode.strExpires = objData.getString("expires");
                    } else if (objData.getString("status").equalsIgnoreCase("repeat")) {
                        barcode.objStatus = Barcode.Status.RECOGNISED_INVALID;
                        barcode.strProductCode = objData.getString("product_code");
                        barcode.strDetails = objData.getString("message");
                        barcode.intPurchasedTimestamp = objData.getLong("purchased_timestamp") * 1000L;
                        barcode.strPurchased = objData.getString("purchased");
                        barcode.intExpiresTimestamp = objData.getLong("expires_timestamp") * 1000L;
                        barcode.strExpires = objData.getString("expires");
                        barcode.intRedeemedTimestamp = objData.getLong("redeemed_timestamp") * 1000L;
                        barcode.strRedeemed = objData.getString("redeemed");
                    } else {
                        barcode.objStatus = Barcode.Status.UNRECOGNISED;
                        barcode.strDetails = objData.getString("status") + " - " + objData.getString("message");
                    }
                } catch (Exception e) {
                    Log.e(TAG_NAME, "Error converting result " + e.toString());
                    barcode.objStatus = Barcode.Status.UNRECOGNISED;
                    barcode.strDetails = "Sorry, there was an error processing the barcode: "+e.toString();
                }
                objConnection.disconnect();
            } catch (IOException | IllegalStateException e) {
                Log.e(TAG_NAME, e.toString());
                e.printStackTrace();
                barcode.objStatus = Barcode.Status.UNABLE_TO_CHECK;
                barcode.strDetails = "Unable to check barcode status, please try again later.";
                if (objConnection != null) objConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Barcode barcode = this.objParent.get();
            if (barcode != null) {
                for (Barcode.BarcodeListener objListener : barcode.arrListeners) {
                    objListener.onBarcodeStatusUpdated(barcode);
                }
            }
        }
    }

}
