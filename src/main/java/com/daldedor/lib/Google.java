/*
 * Shortens a URL by posting it as JSON to the Google URL shortener API and returning the "id"
 * field of the JSON reply. The request body is built with JSONObject.quote so quotes and
 * backslashes in the URL stay valid JSON. The reply is read line by line into one string before
 * parsing. Any failure, whether network, an HTTP error status or a missing field, is logged and
 * becomes an empty string instead of an exception.
 */
package com.daldedor.lib;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Google {

    private static final String TAG_NAME = "com.daldedor.lib.Google";

    public static final String API_KEY = "YOUR_API_KEY";


    public static String shortenURL(String strUrl) {
        try {
            // The key is sent as a query parameter on the endpoint.
            URL objUrl = new URL("https://www.googleapis.com/urlshortener/v1/url?key=" + API_KEY);
            HttpURLConnection objHUC = (HttpURLConnection) objUrl.openConnection();
            objHUC.setConnectTimeout(10000);
            objHUC.setRequestProperty("Content-Type", "application/json");
            objHUC.setRequestMethod("POST");

            OutputStream objOut = objHUC.getOutputStream();
            // getBytes uses the platform default charset.
            objOut.write(("{\"longUrl\": " + JSONObject.quote(strUrl) + "}").getBytes());
            objOut.close();

            InputStream objIn = new BufferedInputStream(objHUC.getInputStream());
            BufferedReader objResponseStreamReader = new BufferedReader(new InputStreamReader(objIn, "UTF-8"));
            StringBuilder objStringBuilder = new StringBuilder();
            while (true) {
                String strLine = objResponseStreamReader.readLine();
                if (strLine == null) {
                    break;
                }
                objStringBuilder.append(strLine).append("\n");
            }
            JSONObject objJsonObject = new JSONObject(objStringBuilder.toString());
            objHUC.disconnect();
            return objJsonObject.getString("id");
        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception raised while attempting to shorten URL");
            e.printStackTrace();
            return "";
        }
    }

}
