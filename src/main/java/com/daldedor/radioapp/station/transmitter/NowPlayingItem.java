/*
 * A single now-playing or next-playing entry, made up of a track, a show, dates, a station ID, an
 * optional RSS item and a favourited time. Constructors build it from socket-server or audiomatch
 * JSON, from an XML attribute map, or from an XML node list. It can be stored both as a Parcel and
 * by Java serialization; each path writes and reads the fields in its own fixed order.
 * addToFavourites merges it into a favourites list. getCoverArtURL works out an image URL once,
 * either from an ASIN or a MusicBrainz lookup or from the track's artwork URL, and caches the
 * result.
 */
package com.daldedor.radioapp.station.transmitter;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.daldedor.lib.Log;
import com.daldedor.radioapp.rss.Item;
import com.daldedor.radioapp.station.transmitter.nowplayingitem.NowPlayingItemShow;
import com.daldedor.radioapp.station.transmitter.nowplayingitem.NowPlayingItemTrack;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NowPlayingItem implements Parcelable, Serializable {

    /**
     * intType stays TYPE_UNKNOWN when a source gives no usable type; for socket-server JSON, that
     * also stops parsing early.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_NOW_PLAYING = 1;
    public static final int TYPE_NEXT_PLAYING = 2;

    /**
     * Set by the node-list constructor. addToFavourites treats any ID of 0 or less as unknown and
     * matches by title and artist instead.
     */
    private static final int TRACK_ID_UNKNOWN = -1;

    /**
     * The cover URL is prefix + ASIN + postfix; for example, ASIN "ABC" gives the prefix, then
     * "ABC", then "._SL500_SS100_.jpg".
     */
    private static final String AMAZON_COVER_ART_URL_PREFIX = "https://ecx.images-amazon.com/images/P/";
    private static final String AMAZON_COVER_ART_URL_POSTFIX = "._SL500_SS100_.jpg";
    private static final String MUSICBRAINZ_XML_SERVICE_URL = "https://musicbrainz.org/ws/2/release/";

    private static final String TAG_NAME = "NowPlayingItem";

    public final static Parcelable.Creator<NowPlayingItem> CREATOR = new Creator<NowPlayingItem>() {
        public NowPlayingItem createFromParcel(Parcel source) {
            return new NowPlayingItem(source);
        }

        public NowPlayingItem[] newArray(int size) {
            return new NowPlayingItem[size];
        }
    };
    private static final long serialVersionUID = 1;
    /**
     * Shared and static; SimpleDateFormat is not thread-safe, so concurrent parsing through this
     * instance can corrupt results.
     */
    public static SimpleDateFormat objDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
    /**
     * null means not resolved yet, and "" means resolved with no image. Both storage paths keep
     * it, so a resolved result is not looked up again after the item is restored.
     */
    private String strCoverArtURL;

    public int intType = TYPE_UNKNOWN;
    public String strType = "";
    public Date dtLastUpdated;
    public Date dtStartTime;
    public String strStationID = "";
    public NowPlayingItemTrack objTrack = new NowPlayingItemTrack();
    public NowPlayingItemShow objShow = new NowPlayingItemShow();
    public Date dtFavourited;
    public Item objRssItem;

    public NowPlayingItem() {

    }

    private NowPlayingItem(Parcel in) {
        readFromParcel(in);
    }

    /**
     * strSource must not be null. For socket-server data, a type other than nowplaying or
     * nextplaying returns at once, leaving the default track and show. A missing date key gives
     * "", which fails to parse and leaves that date null. Audiomatch data passes the whole object
     * to the track. Any other source leaves every default, including TYPE_UNKNOWN.
     */
    public NowPlayingItem(JSONObject objItem, String strSource) {

        if (strSource.equals(NowPlaying.TYPE_SOCKETSERVER)) {
            strType = objItem.optString("type");

            if (strType.equalsIgnoreCase("nowplaying")) {
                intType = TYPE_NOW_PLAYING;
            } else if (strType.equalsIgnoreCase("nextplaying")) {
                intType = TYPE_NEXT_PLAYING;
            } else {
                intType = TYPE_UNKNOWN;
                return;
            }

            try {
                dtLastUpdated = objDF.parse(objItem.optString("lastUpdated"));
            } catch (ParseException e) { }

            try {
                dtStartTime = objDF.parse(objItem.optString("startTime"));
            } catch (ParseException e) { }

            objTrack = new NowPlayingItemTrack(objItem.optJSONObject("track"), strSource);
            objShow = new NowPlayingItemShow(objItem.optJSONObject("show"));
        } else if (strSource.equals(NowPlaying.TYPE_UCB_AUDIOMATCH)) {
            intType = TYPE_NOW_PLAYING;
            objTrack = new NowPlayingItemTrack(objItem, strSource);
        }

    }

    /**
     * Always builds a now-playing item from the attributes that are present. duration is "h:m:s"
     * in seconds; for example, "01:02:03" gives 3600 + 120 + 3 = 3723. A duration with fewer than
     * three parts, or one that is not numeric, throws and is not caught. A time that cannot be
     * parsed is ignored.
     */
    public NowPlayingItem(NamedNodeMap objAttributes) {
        Node objNode;
        // This local parser uses a different pattern, with a zone offset, and is a separate
        // instance, so the shared static parser is not used here.
        SimpleDateFormat objDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
        String strValues[];

        strType = "nowplaying";
        intType = TYPE_NOW_PLAYING;

        objNode = objAttributes.getNamedItem("time");
        if (objNode != null) {
            try {
                //yyyy-MM-dd\THH:mm:ss+0000
                dtStartTime = objDF.parse(objNode.getNodeValue());
            } catch (Exception objE) { }
        }

        objNode = objAttributes.getNamedItem("duration");
        if (objNode != null) {
            strValues = objNode.getNodeValue().split(":");
            objTrack.intDuration = (Integer.parseInt(strValues[0]) * 60 * 60) + (Integer.parseInt(strValues[1]) * 60) + Integer.parseInt(strValues[2]);
        }

        objNode = objAttributes.getNamedItem("title");
        if (objNode != null) {
            objTrack.strTitle = objNode.getNodeValue();
        }

        objNode = objAttributes.getNamedItem("artist");
        if (objNode != null) {

            objTrack.objArtist.strName = objNode.getNodeValue();
            // The artist is copied to the release as well, so later lookups that read the release
            // artist see the same name.
            objTrack.objRelease.objArtist.strName = objNode.getNodeValue();

        }

        objNode = objAttributes.getNamedItem("album");
        if (objNode != null) {
            objTrack.objRelease.strTitle = objNode.getNodeValue();
        }

    }

	/**
	 * Reads only the first node's children, so an empty list fails at item(0). Children with no
	 * first child are skipped. Only a nowsong child sets TYPE_NOW_PLAYING; without one, the item
	 * stays TYPE_UNKNOWN. Every track gets TRACK_ID_UNKNOWN, and a nowartist child sets the artist
	 * ID to 1.
	 */
	public NowPlayingItem(NodeList objNowPlayingNodes) {
        NodeList objChildren;
        Node objChildNode;
        Node objTextNode;
        String strTrimmedValue;
        String strNodeName;
        String strNodeValue;

        objTrack = new NowPlayingItemTrack();
        objShow = new NowPlayingItemShow();

        objChildren = objNowPlayingNodes.item(0).getChildNodes();

		for (int i = 0; i < objChildren.getLength(); i++) {
			objChildNode = objChildren.item(i);

			if (objChildNode.getNodeName() != null) {
				objTextNode = objChildNode.getFirstChild();

				if (objTextNode != null) {
					strNodeName = objChildNode.getNodeName();
					strNodeValue = objTextNode.getNodeValue();

					if (strNodeValue == null) {
						strTrimmedValue = "";
					} else {
						strTrimmedValue = strNodeValue.trim();
					}

					if (strNodeName.equalsIgnoreCase("programme")) {
						objShow.strTitle = strTrimmedValue;
					} else if (strNodeName.equalsIgnoreCase("nowartist")) {
						objTrack.objArtist.strName = strTrimmedValue;
						objTrack.objRelease.objArtist.strName = strTrimmedValue;

						objTrack.objArtist.intID = 1;
					} else if (strNodeName.equalsIgnoreCase("nowsong")) {
						objTrack.strTitle = strTrimmedValue;
                        objTrack.intID = TRACK_ID_UNKNOWN;

                        intType = TYPE_NOW_PLAYING;
					}
				}
			}
		}
	}

    /**
     * Writes every field, including the private cover URL cache, in the order readObject reads
     * them back. objTrack, objShow and objRssItem must themselves be serializable.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(intType);
        out.writeObject(strType);
        out.writeObject(dtLastUpdated);
        out.writeObject(dtStartTime);
        out.writeObject(strStationID);
        out.writeObject(objTrack);
        out.writeObject(objShow);
        out.writeObject(dtFavourited);
        out.writeObject(objRssItem);
        out.writeObject(strCoverArtURL);
    }


    /**
     * The casts assume the stream came from writeObject above; a different field order would throw
     * ClassCastException.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        intType = in.readInt();
        strType = (String) in.readObject();
        dtLastUpdated = (Date) in.readObject();
        dtStartTime = (Date) in.readObject();
        strStationID = (String) in.readObject();
        objTrack = (NowPlayingItemTrack) in.readObject();
        objShow = (NowPlayingItemShow) in.readObject();
        dtFavourited = (Date) in.readObject();
        objRssItem = (Item) in.readObject();
        strCoverArtURL = (String) in.readObject();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(intType);
        dest.writeString(strType);
        dest.writeSerializable(dtLastUpdated);
        dest.writeSerializable(dtStartTime);
        dest.writeString(strStationID);
        dest.writeParcelable(objTrack, flags);
        dest.writeParcelable(objShow, flags);
        dest.writeSerializable(dtFavourited);
        dest.writeParcelable(objRssItem, flags);
        dest.writeString(strCoverArtURL);
    }

    private void readFromParcel(Parcel src) {
        intType = src.readInt();
        strType = src.readString();
        dtLastUpdated = (Date) src.readSerializable();
        dtStartTime = (Date) src.readSerializable();
        strStationID = src.readString();
        // Each nested parcelable is read with its own class's loader so that it can be recreated.
        objTrack = src.readParcelable(NowPlayingItemTrack.class.getClassLoader());
        objShow = src.readParcelable(NowPlayingItemShow.class.getClassLoader());
        dtFavourited = (Date) src.readSerializable();
        objRssItem = src.readParcelable(Item.class.getClassLoader());
        strCoverArtURL = src.readString();
    }

    /**
     * Marks an existing matching favourite with the current time, or appends this item if none
     * matches. Match is by track ID when known (above 0), else by title and artist ignoring case, and null
     * titles or names in the list throw. A null list is replaced by a new one, so callers must use
     * the returned list.
     */
    public ArrayList<NowPlayingItem> addToFavourites(ArrayList<NowPlayingItem> arrNowPlaying) {
        // Set only when an existing entry matches, so this item is appended only when no entry
        // matches.
        boolean blnExists = false;

        if (arrNowPlaying != null) {
            for (NowPlayingItem objItem : arrNowPlaying) {
                if (objTrack.intID > 0) {
                    // track ID known (sources without one leave 0 or TRACK_ID_UNKNOWN)
                    if (objItem.objTrack.intID == objTrack.intID) {
                        objItem.dtFavourited = new Date();

                        blnExists = true;
                        break; 
                    }
                } else {
                    // track ID unknown
                    if (
                            objItem.objTrack.strTitle.equalsIgnoreCase(objTrack.strTitle)
                                    && objItem.objTrack.objArtist.strName.equalsIgnoreCase(objTrack.objArtist.strName)
                            ) {
                        objItem.dtFavourited = new Date();

                        blnExists = true;
                        break;
                    }
                }
            }
        } else {
            arrNowPlaying = new ArrayList<NowPlayingItem>();
        }

        if (!blnExists) {
            dtFavourited = new Date();
            arrNowPlaying.add(this);
        }

        return arrNowPlaying;
    }

    /**
     * Fills in the first template markers; for example, "#track_title# by #artist_name#" with
     * title "Song" and artist "Band" gives "Song by Band".
     */
    public CharSequence replaceTemplatePlaceholders(CharSequence strTemplate) {
        return TextUtils.replace(strTemplate, new String[]{"#track_title#", "#artist_name#"}, new CharSequence[]{objTrack.strTitle, objTrack.objArtist.strName});
    }

    /**
     * Runs at most one lookup per item, because the first call replaces null with a string, even
     * after a failure. When a MusicBrainz release ID is set, it uses the stored ASIN, or fetches
     * the release XML on the calling thread when none is stored. Otherwise it falls back to the
     * track's artwork URL. An exception is logged and leaves "" cached.
     */
    public String getCoverArtURL() {
        Log.d(TAG_NAME, "getCoverArtURL()");
        if (strCoverArtURL == null) {
            strCoverArtURL = "";

            // An ID made of just two quote characters is treated the same as an empty ID.
            if (!objTrack.objRelease.strMusicBrainzID.isEmpty() && !objTrack.objRelease.strMusicBrainzID.equalsIgnoreCase("\"\"")) {
                // MusicBrainz release ID known
                HttpURLConnection objConnection = null;
                try {

                    URL objURL;
                    InputStream objIS;
                    DocumentBuilderFactory objDBF;
                    DocumentBuilder objDB;
                    Document objDoc;
                    NodeList objReleases;
                    Node objRelease;
                    NodeList objChildren;
                    Node objChildNode;
                    Node objTextNode;

                    String strTrimmedValue;
                    String strNodeName;
                    String strNodeValue;

                    String strASIN = objTrack.objRelease.strASIN;


                    // The network request is made only when no ASIN is stored; it allows 5 seconds
                    // to connect and 10 seconds to read.
                    if (strASIN.isEmpty()) {
                        objURL =  new URL(MUSICBRAINZ_XML_SERVICE_URL + objTrack.objRelease.strMusicBrainzID);
                        objConnection = (HttpURLConnection)objURL.openConnection();

                        objConnection.setConnectTimeout(5000);
                        objConnection.setReadTimeout(10000);

                        objConnection.connect();
                        objIS = objConnection.getInputStream();

                        objDBF = DocumentBuilderFactory.newInstance();
                        // refuse DOCTYPE declarations so no external entities get resolved
                        try {
                            objDBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException objE) { }
                        objDB = objDBF.newDocumentBuilder();

                        objDoc = objDB.parse(objIS);

                        objReleases = objDoc.getElementsByTagName("release");

                        // Every release element is scanned, so if several carry an asin, the last
                        // one read wins, even if it is blank.
                        for (int i = 0; i < objReleases.getLength(); i++) {
                            objRelease = objReleases.item(i);
                            objChildren = objRelease.getChildNodes();

                            for (int j = 0; j < objChildren.getLength(); j++) {
                                objChildNode = objChildren.item(j);

                                if (objChildNode.getNodeName() != null) {
                                    objTextNode = objChildNode.getFirstChild();

                                    if (objTextNode != null) {
                                        strNodeName = objChildNode.getNodeName();
                                        strNodeValue = objTextNode.getNodeValue();

                                        if (strNodeValue == null) {
                                            strTrimmedValue = "";
                                        } else {
                                            strTrimmedValue = strNodeValue.trim();
                                        }

                                        if (strNodeName.equalsIgnoreCase("asin")) {
                                            strASIN = strTrimmedValue;
                                        }
                                    }

                                }
                            }
                        }

                        // These run only when parsing succeeds; the catch block below handles the
                        // failure path.
                        objIS.close();
                        objConnection.disconnect();
                    }

                    // An ASIN fetched here is used only for the URL and is not written back to the
                    // release.
                    if (!strASIN.isEmpty()) {
                        strCoverArtURL = AMAZON_COVER_ART_URL_PREFIX + strASIN + AMAZON_COVER_ART_URL_POSTFIX;
                    }
                } catch (Exception e) {
                    Log.e(TAG_NAME, "Error getting musicbrainz xml");
                    e.printStackTrace();
                    // disconnecting also closes the stream left open by the failure
                    if (objConnection != null) {
                        objConnection.disconnect();
                    }
                }
            } else if (objTrack.strArtworkUrl != null && !objTrack.strArtworkUrl.isEmpty()) {
                strCoverArtURL = objTrack.strArtworkUrl;
            }
        }

        return strCoverArtURL;
    }
}
