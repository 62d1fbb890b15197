/*
 * Builds Amazon UK digital-music search URLs that carry an affiliate tag, and swaps link
 * placeholders in a template for HTML anchors pointing at those URLs. Both generators start from
 * the same advanced-search base and append URL-encoded title and/or artist fields. They always end
 * with the tag parameter. replaceTemplatePlaceholders calls both generators and HTML-escapes their
 * results so they can sit inside href attributes.
 */
package com.daldedor.lib;

import android.text.TextUtils;

import java.net.URLEncoder;

public class Amazon {

    private static final String TAG_NAME = "com.daldedor.lib.Amazon";

    private static final String ROOT_URL = "https://www.amazon.co.uk/";
    private static final String PARAM_TAG = "tag";
    private static final String PARAM_ARTIST = "field-author";
    private static final String PARAM_TITLE = "field-title";
    /**
     * The base already holds a query string, so every later parameter is joined with "&" rather
     * than "?".
     */
    private static final String MP3_ADVANCED_SEARCH_URL = "gp/search/?search-alias=digital-music";


    public static String generateMP3TrackSearchAffiliateLinkURL(String strAffiliateID, String strTitle, String strArtist) {
        String strUrl = ROOT_URL + MP3_ADVANCED_SEARCH_URL;
        try {
            strUrl = strUrl + "&" + PARAM_TITLE + "=" + URLEncoder.encode(strTitle, "UTF-8");
            strUrl = strUrl + "&" + PARAM_ARTIST + "=" + URLEncoder.encode(strArtist, "UTF-8");
        } catch (Exception e) {
            // Reached if encoding throws; strUrl keeps whatever was appended before the failure,
            // and the tag is still added below.
            Log.e(TAG_NAME, "Exception generating Amazon affiliate URL");
            e.printStackTrace();
        }

        // The affiliate ID is appended as given, without URL-encoding.
        return strUrl + "&" + PARAM_TAG + "=" + strAffiliateID;
    }

    public static String generateMP3ArtistSearchAffiliateLinkURL(String strAffiliateID, String strArtist) {
        String strUrl = ROOT_URL + MP3_ADVANCED_SEARCH_URL;
        try {
            strUrl = strUrl + "&" + PARAM_ARTIST + "=" + URLEncoder.encode(strArtist, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG_NAME, "Exception generating Amazon affiliate URL");
            e.printStackTrace();
        }

        return strUrl + "&" + PARAM_TAG + "=" + strAffiliateID;
    }

    /**
     * The four placeholders map position by position to the four replacements, so both arrays must
     * keep the same order and length. The track pair wraps its text in an anchor with &quot;
     * around it, and the artist pair gives a plain anchor with the artist's name in its title.
     */
    public static CharSequence replaceTemplatePlaceholders(CharSequence strIn, String strAffiliateID, String strTitle, String strArtist) {
        return TextUtils.replace(strIn, new String[]{"#amazon_mp3_track_search_affiliate_link_start#", "#amazon_mp3_track_search_affiliate_link_end#", "#amazon_mp3_artist_search_affiliate_link_start#", "#amazon_mp3_artist_search_affiliate_link_end#"}, new CharSequence[]{"<a href=\"" + TextUtils.htmlEncode(Amazon.generateMP3TrackSearchAffiliateLinkURL(strAffiliateID, strTitle, strArtist)) + "\" title=\"Buy this track at Amazon\">&quot;", "&quot;</a>", "<a href=\"" + TextUtils.htmlEncode(Amazon.generateMP3ArtistSearchAffiliateLinkURL(strAffiliateID, strArtist)) + "\" title=\"View all tracks by " + TextUtils.htmlEncode(strArtist) + " at Amazon\">", "</a>"});
    }

}
