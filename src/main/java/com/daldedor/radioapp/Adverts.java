/*
 * Gathers a station's adverts: one splash advert, one banner advert and an ordered list of
 * carousel adverts. Building from a Station downloads each carousel's XML feed and appends its
 * slides in carousel order. parseMobileAdminCarouselAppUpdateJson instead replaces the whole
 * carousel list from a JSON "items" array. Parcelling writes the two single adverts, then a count,
 * then each carousel advert, and readFromParcel reads them back in that order. Every constructor
 * runs init first, so the three fields hold objects before anything is loaded.
 */
package com.daldedor.radioapp;

import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.lib.Log;
import com.daldedor.radioapp.station.Carousel;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

// Class containing all the adverts for a given station.
class Adverts implements Parcelable {

	public Advert objSplashAdvert;
	public Advert objBannerAdvert;
	public ArrayList<Advert> arrCarouselAdverts;
	
	Adverts()
	{
		init();
	}
	
	/**
	 * Each carousel is fetched with a blocking URL read, one after another. A null station or null
	 * carousel list leaves only the empty defaults.
	 */
	Adverts(Station objStation)
	{
		init();
		if (objStation != null && objStation.arrCarousels != null)
		{
			for (int intCtr=0; intCtr<objStation.arrCarousels.size(); intCtr++)
				loadAdditionalCarousel(objStation.arrCarousels.get(intCtr));
		}
	}
	
	private void init()
	{
		objSplashAdvert = new Advert();
		objBannerAdvert = new Advert();
		arrCarouselAdverts = new ArrayList <Advert>();	
	}

	//******************************************************************************************
	// Parsing methods
	//******************************************************************************************
	public void parseMobileAdminCarouselAppUpdateJson(JSONObject json)
	{
		try {
			JSONArray ads = json.getJSONArray("items");
			// The old list is dropped only after "items" is found, so a missing array keeps the
			// previous adverts. An item that fails mid-loop (e.g. not a JSONObject) leaves a
			// partial list of the items before it.
			arrCarouselAdverts = new ArrayList<Advert>();
			for (int intCtr=0; intCtr<ads.length(); intCtr++)
				arrCarouselAdverts.add(new Advert((JSONObject)ads.get(intCtr)));
		} catch (JSONException e) {
			Log.e(TAG_NAME, "JSON Exception thrown in parseMobileAdminCarouselAppUpdateJson()");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG_NAME, "Exception thrown in parseMobileAdminCarouselAppUpdateJson()");
			e.printStackTrace();
		}
	}
	
	/**
	 * Errors are logged and swallowed, so slides added before a failure stay in the shared list.
	 */
	private void loadAdditionalCarousel(Carousel objCarousel)
	{
        try
		{
	        URL url = new URL(objCarousel.strXMLURL);
	
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        // Refuse DOCTYPE declarations so no external entities are resolved, where the parser supports it.
	        try {
	        	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        } catch (ParserConfigurationException e) {
	        	// Feature not supported by this parser.
	        }
	        DocumentBuilder objDB = dbf.newDocumentBuilder();
	        Document objXML = objDB.parse(new InputSource(url.openStream()));
	    
	        // getElementsByTagName matches "slide" elements at any depth, in document order.
	        NodeList nlSlides = objXML.getElementsByTagName("slide");
	        Node objSlide;
	        Advert objAdvert;
	        int intSlidesAdded = 0;
	        for (int intCtr=0; intCtr<nlSlides.getLength(); intCtr++)
	        {
	        	objSlide = nlSlides.item(intCtr);
	        	if (objSlide.getNodeName().equalsIgnoreCase("slide"))
	        	{
		        	objAdvert = new Advert(objSlide.getAttributes());

		        	// Only add if the slide has a Link URL defined, unless the carousel also allows slides without one.
		        	if ((objAdvert.strLinkURL != null && !objAdvert.strLinkURL.isEmpty()) || !objCarousel.blnHideSlidesWithNoLinkURL)
		        	{
		        		arrCarouselAdverts.add(objAdvert);
		        		// Only added slides count toward the limit, so skipped slides don't use it
		        		// up; e.g. a limit of 2 over slides [no link, link, link] with hiding on
		        		// adds the second and third, then returns. A limit of 0 or less means no
		        		// limit.
		        		intSlidesAdded += 1;
		        	}
		        	
		        	// If we've just added the last slide we need to add, we can return.
		    		if (objCarousel.intMaxSlidesToDisplay > 0 && intSlidesAdded >= objCarousel.intMaxSlidesToDisplay)
		    			return;
	        	}
	        }
		}
        catch (FileNotFoundException e) {
        	Log.e(TAG_NAME, "File not found exception loading carousel XML");
        } catch (DOMException e) {
        	Log.e(TAG_NAME, "DOM exception loading carousel XML: " + e.code);
        	e.printStackTrace();
        } catch (Exception e) {
        	Log.e(TAG_NAME, "Unknown exception loading carousel XML");
        	e.printStackTrace();
        }
	}
	
	//******************************************************************************************
	// Parcelable implementation
	//******************************************************************************************
	private static final String TAG_NAME = "Adverts";
	
	/**
	 * readFromParcel then overwrites all three fields.
	 */
	private Adverts(Parcel in) {
        init();
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(objSplashAdvert,flags);
        dest.writeParcelable(objBannerAdvert, flags);
        
        // The copy gives one snapshot, so the written count always matches the adverts that follow
        // it.
        ArrayList<Advert> listCarouselAdverts = new ArrayList<Advert>(arrCarouselAdverts);
        dest.writeInt(listCarouselAdverts.size());
        for (Advert objAdvert : listCarouselAdverts)
        {
            dest.writeParcelable(objAdvert, flags);
        }
    }

	public static final Parcelable.Creator<Adverts> CREATOR = new Parcelable.Creator<Adverts>() {
		@Override
		public Adverts createFromParcel(Parcel parcel) {
			return new Adverts(parcel);
		}

		@Override
		public Adverts[] newArray(int intSize) {
			return new Adverts[intSize];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

    private void readFromParcel(Parcel in) {
    	objSplashAdvert = in.readParcelable(Advert.class.getClassLoader());
    	objBannerAdvert = in.readParcelable(Advert.class.getClassLoader());
    	
    	// This count, written by writeToParcel, is the only thing that says how many adverts to
    	// read; a mismatch would misread the rest of the parcel.
    	int intNumberOfAdChildren = in.readInt();
    	arrCarouselAdverts = new ArrayList<Advert>();
        for (int intChildCtr=0; intChildCtr < intNumberOfAdChildren; intChildCtr++)
    	{
    		arrCarouselAdverts.add(in.readParcelable(Advert.class.getClassLoader()));
    	}
        
    }

}
