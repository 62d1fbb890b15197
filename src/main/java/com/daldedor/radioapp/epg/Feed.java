package com.daldedor.radioapp.epg;

import android.os.Parcel;
import android.os.Parcelable;

import com.daldedor.lib.HttpFunctions;
import com.daldedor.lib.InputStreamWithConnection;
import com.daldedor.lib.Log;
import com.daldedor.lib.XMLFunctions;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A representation of a daily schedule (EPG) feed
 *
 */
public class Feed implements Parcelable, Cloneable {
	/**
	 * The URL of the schedule data.
	 * Contains substitution strings #YYYY#, #MM# and #DD# which are replaced by update() with the
	 * year, month and day from {@link #dtDate}
	 */
	private String strURL;
	/**
	 * The date specified when the schedule was created
	 */
	private Date dtDate;
	/**
	 * The date from which the schedule is valid (from the {@code <scope>} XML tag)
	 */
	private Date dtFrom;
	/**
	 * The date to which the schedule is valid (from the {@code <scope>} XML tag)
	 */
	private Date dtTo;
	/**
	 * The date/time when the feed was last updated
	 */
	private Date dtLastUpdated;
	/**
	 * An ArrayList of {@link Programme}s
	 */
	public ArrayList<Programme> arrProgrammes;
	
	/**
	 * The tag name used for logging
	 */
	public static final String TAG_NAME = "com.daldedor.radioapp.epg";
	
	/**
	 * Creator used by the Parcelable interface
	 */
	public static final Parcelable.Creator<Feed> CREATOR =
            new Parcelable.Creator<Feed>() {
        public Feed createFromParcel(Parcel in) {
            return new Feed(in);
        }

        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };
    
    /**
     * Constructor for creating a new Feed
     * 
     * @param URL The URL string, containing the date substitution strings
     * @param date The date for which to create the schedule
     */
	public Feed(String URL, Date date) {
		strURL = URL;
		dtDate = date;
	}
	
	/**
	 * Constructor used by {@code CREATOR} to get an object from the {@code Parcel}
	 * 
	 * @param in The {@code Parcel}
	 */
	public Feed(Parcel in) {
		// Fields must be read in exactly the order writeToParcel writes them.
		readFromParcel(in);
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		// Not used
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(strURL);
		// -1 marks a null date. readFromParcel treats any value of 0 or less as null, so a date at
		// or before the epoch does not survive the round trip.
		out.writeLong(dtDate != null ? dtDate.getTime() : -1);
		out.writeLong(dtFrom != null ? dtFrom.getTime() : -1);
		out.writeLong(dtTo != null ? dtTo.getTime() : -1);
		if(arrProgrammes != null) {
			// The list is copied before writing, so the count written always matches the number of
			// items iterated.
			ArrayList<Programme> arr = new ArrayList<Programme>(arrProgrammes);
			out.writeInt(arr.size());
			Iterator<Programme> i = arr.iterator();
			while(i.hasNext()) {
				out.writeParcelable(i.next(), flags);
			}
		}
		else {
			// -1 tells the reader the list was null, as opposed to present but empty (0).
			out.writeInt(-1);
		}
		out.writeLong(dtLastUpdated != null ? dtLastUpdated.getTime() : -1);
	}
	
	/**
	 * Method used by {@code CREATOR} to populate object from {@code Parcel}
	 * 
	 * @param in The {@code Parcel}
	 */
	private void readFromParcel(Parcel in) {
		strURL = in.readString();
		long lngDate = in.readLong();
		if(lngDate > 0)
			dtDate = new Date(lngDate);
		long lngFrom = in.readLong();
		if(lngFrom > 0)
			dtFrom = new Date(lngFrom);
		long lngTo = in.readLong();
		if(lngTo > 0)
			dtTo = new Date(lngTo);
		int intProgrammeCount = in.readInt();
		// A count of -1 leaves arrProgrammes null, which keeps the null-versus-empty distinction.
		if(intProgrammeCount > -1) {
			arrProgrammes = new ArrayList<Programme>();
			for(int i = 0; i < intProgrammeCount; i++) {
				arrProgrammes.add(in.<Programme>readParcelable(Programme.class.getClassLoader()));
			}
		}
		long lngLastUpdated = in.readLong();
		if(lngLastUpdated > 0)
			dtLastUpdated = new Date(lngLastUpdated);
	}
	
	/**
	 * Update the schedule from the remote data
	 * Sets up the arrays and downloads the feed using HttpFunctions
	 * Then goes through the XML using {@link DocumentBuilder} to get the {@code <scope>} and {@code <programme>}s
	 */
	public void update() {
		// The list is replaced before downloading, so after a failed update it is empty (not null)
		// and earlier programmes are lost.
		arrProgrammes = new ArrayList<Programme>();
		InputStreamWithConnection objConnection = null;
		try {
			// Work out the URL to retrieve
			// Create a Calendar object and set it to the date for which we need the schedule
			Calendar objCal = Calendar.getInstance();
			objCal.setTime(dtDate);
			// The template is overwritten with the resolved URL, so a second call finds no
			// placeholders and fetches the same date again. Calendar months are zero-based, hence
			// +1; for example, 5 March 2024 gives #YYYY#=2024, #MM#=03, #DD#=05.
			strURL = strURL.replace("#YYYY#", objCal.get(Calendar.YEAR) + "").replace("#MM#", String.format(Locale.UK, "%02d", (objCal.get(Calendar.MONTH) + 1))).replace("#DD#", String.format(Locale.UK, "%02d", objCal.get(Calendar.DATE)));
			Log.d(TAG_NAME, "EPG: Loading url: " + strURL);
			objConnection = HttpFunctions.getInputStreamForUrl(strURL);
			InputStream objXMLStream = objConnection.objInputStream;
			// Get the document builder object and ensure that entity references not expanded
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			// Refuse DOCTYPE declarations so no external entities are resolved, where the parser supports it.
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Feature not supported by this parser.
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(objXMLStream);
			// Retrieve the single <schedule> tag
			NodeList scheduleNodes = document.getElementsByTagName("schedule");
			// Anything other than exactly one <schedule> element leaves the list empty, yet
			// dtLastUpdated is still set.
			if(scheduleNodes.getLength() == 1) {
				Node objScheduleNode = scheduleNodes.item(0);
				// Find each lower-level child tag, either <scope> or <programme>
				NodeList objChildNodes = objScheduleNode.getChildNodes();
				int intChildNodeCount = objChildNodes.getLength();
				for(int i = 0; i < intChildNodeCount; i++) {
					Node objChildNode = objChildNodes.item(i);
					String strNodeName = objChildNode.getNodeName();
					if(strNodeName != null) {
						if(strNodeName.equalsIgnoreCase("scope")) {
							handleScope(objChildNode);
						}
						else if(strNodeName.equalsIgnoreCase("programme")) {
							handleProgramme(objChildNode);
						}
					}
				}
			}
			// Reached only on success.
			dtLastUpdated = new Date();
		} catch (Exception e) {
			Log.e(TAG_NAME, "Error updating EPG feed: " + e.toString());
		} finally {
			if(objConnection != null)
				objConnection.closeAndDisconnect();
		}
	}
	
	/**
	 * Function to parse the {@code <scope>} data from the feed
	 * 
	 * @param objScopeNode The {@code <scope>} node
	 */
	private void handleScope(Node objScopeNode) {
		String strStartTime = XMLFunctions.getAttributeValue(objScopeNode, "startTime");
		dtFrom = convertStringToDate(strStartTime);
		String strEndTime = XMLFunctions.getAttributeValue(objScopeNode, "stopTime");
		dtTo = convertStringToDate(strEndTime);
	}
	
	/**
	 * Converts a date&time from the schedule into a {@code Date} object
	 * Used for dates in the {@code <scope>} tag and also the {@code <time>} tag
	 * 
	 * @param strDate The date string from the {@code time=} or {@code startTime=} XML attribute
	 * @return A {@code Date} object
	 */
	private Date convertStringToDate(String strDate) {
		// The Z pattern needs an RFC 822 offset such as +0000, so a trailing "Z" or an offset
		// such as "+01:00" is rewritten into that form first. A null input is not a
		// ParseException and escapes this catch.
		SimpleDateFormat objDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		Date dtParsed;
		try {
			dtParsed = objDateFormatter.parse(strDate.replaceFirst("Z$", "+0000").replaceFirst(":(\\d\\d)$", "$1"));
		} catch (ParseException e) {
			Log.e(TAG_NAME, "Unable to convert string to date: " + strDate);
			return null;
		}
		return dtParsed;
	}
	
	/**
	 * Parse data for one programme
	 * 
	 * Currently handles both types of description
	 *  
	 * @param objProgrammeNode The {@code <programme>} node
	 */
	private void handleProgramme(Node objProgrammeNode) {
		Programme objNewProgramme = new Programme();
		// Starts empty so the length comparisons below never hit null; a programme with no name
		// keeps "".
		objNewProgramme.strName = "";	// To stop errors in when we're getting name
		objNewProgramme.strID = XMLFunctions.getAttributeValue(objProgrammeNode, "id");
		objNewProgramme.strShortID = XMLFunctions.getAttributeValue(objProgrammeNode, "shortId");
		NodeList objChildNodes = objProgrammeNode.getChildNodes();
		int intChildNodeCount = objChildNodes.getLength();
		for(int i = 0; i < intChildNodeCount; i++) {
			Node objChildNode = objChildNodes.item(i);
			if(objChildNode.getNodeName() == null)
				continue;
			String strNodeName = objChildNode.getNodeName();
			StringBuilder builder = new StringBuilder();
			NodeList textFields = objChildNode.getChildNodes();
			for (int j = 0; j < textFields.getLength(); j++) {
			    Node textField = textFields.item(j);
			    builder.append(textField.getNodeValue());
			}
			String strNodeContents = builder.toString();

			// Store the contents according to the tag; the longest name is used as the programme name
			switch (strNodeName) {
				case "longName":
				case "epg:longName":
					// This deliberately falls through, so a long name also competes for strName.
					// Whichever name is longest wins, whatever order the tags come in.
					objNewProgramme.strLongName = strNodeContents;
				case "shortName":
				case "epg:shortName":
				case "mediumName":
				case "epg:mediumName":
					if (strNodeContents.length() > objNewProgramme.strName.length())
						objNewProgramme.strName = strNodeContents;
					break;
				case "location":
				case "epg:location":
					handleLocation(objChildNode, objNewProgramme);
					break;
				case "mediaDescription":
				case "epg:mediaDescription":
					handleMediaDescription(objChildNode, objNewProgramme);
					break;
				case "emailAddress":
				case "epg:emailAddress":
					objNewProgramme.strEmailAddress = strNodeContents;
					break;
				case "phoneNumber":
				case "epg:phoneNumber":
					objNewProgramme.strPhone = strNodeContents;
					break;
				case "textNumber":
				case "epg:textNumber":
					objNewProgramme.strSMS = strNodeContents;
					break;
				case "textPrefix":
				case "epg:textPrefix":
					objNewProgramme.strSMSPrefix = strNodeContents;
					break;
				case "link":
				case "epg:link":
					objNewProgramme.strLink = XMLFunctions.getAttributeValue(objChildNode, "url");
					break;
				default:
					break;
			}
		}
		// Every <programme> is added, even one without a <time>, which leaves dtStart and dtEnd
		// null.
		arrProgrammes.add(objNewProgramme);
	}
	
	/**
	 * Parse a {@code <location>} information for a programme
	 *  
	 * @param objLocationNode The {@code <location>} node
	 * @param objProgramme The programme object to update
	 */
	private void handleLocation(Node objLocationNode, Programme objProgramme) {
		Node objChildNode;
		String strNodeName;
		NodeList objChildNodes = objLocationNode.getChildNodes();
		int intChildNodeCount = objChildNodes.getLength();
		for(int i = 0; i < intChildNodeCount; i++) {
			objChildNode = objChildNodes.item(i);
			if(objChildNode.getNodeName() == null)
				continue;
			strNodeName = objChildNode.getNodeName();
			if(strNodeName.equalsIgnoreCase("time") || strNodeName.equalsIgnoreCase("epg:time")) {
				objProgramme.dtStart = convertStringToDate(XMLFunctions.getAttributeValue(objChildNode, "time"));
				String strDuration = XMLFunctions.getAttributeValue(objChildNode, "duration");
				// If we have a duration and a start, parse it and set the end time intelligently
				if(strDuration != null && objProgramme.dtStart != null) {
					try {
						// Every group is optional, so for example "PT1H30M" adds 1 hour and 30
						// minutes. Seconds are ignored, and "PT45S" matches with both groups null,
						// so the end time equals the start.
						final Pattern re = Pattern.compile("PT(([0-9]*)H)?(([0-9]*)M)?", Pattern.CASE_INSENSITIVE
								| Pattern.UNICODE_CASE);
						final Matcher m = re.matcher(strDuration);
						if (m.find()) {
							Calendar objCalendar = Calendar.getInstance();
							objCalendar.setTime(objProgramme.dtStart);
							if (m.group(2) != null)
								objCalendar.add(Calendar.HOUR, Integer.parseInt(m.group(2)));
							if (m.group(4) != null)
								objCalendar.add(Calendar.MINUTE, Integer.parseInt(m.group(4)));
							// dtEnd is set only when a duration is present; otherwise it stays
							// null.
							objProgramme.dtEnd = objCalendar.getTime();
						}
					} catch (PatternSyntaxException e) {
						Log.e(TAG_NAME, "Error in programme duration regex");
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Parse the description information for a programme
	 *  
	 * @param objDescriptionNode The descriptive node being parsed (should be {@code <mediaDescription>}
	 * @param objProgramme the programme object to store details in
	 */
	private void handleMediaDescription(Node objDescriptionNode, Programme objProgramme) {
		Node objChildNode;
		String strNodeName;
		NodeList objChildNodes = objDescriptionNode.getChildNodes();
		int intChildNodeCount = objChildNodes.getLength();
		// Reset for each child by the switch, so tags other than the four descriptions are
		// skipped.
		int intDescriptionCode = -1;
		for(int i = 0; i < intChildNodeCount; i++) {
			objChildNode = objChildNodes.item(i);
			if(objChildNode.getNodeName() == null)
				continue;
			strNodeName = objChildNode.getNodeName();
			// Work out what contents we've got
			switch (strNodeName) {
				case "shortDescription":
					intDescriptionCode = 0;
					break;
				case "epg:shortDescription":
					intDescriptionCode = 1;
					break;
				case "longDescription":
					intDescriptionCode = 2;
					break;
				case "epg:longDescription":
					intDescriptionCode = 3;
					break;
				default:
					intDescriptionCode = -1;
					break;
			}

			StringBuilder builder = new StringBuilder();
			NodeList textFields = objChildNode.getChildNodes();
			for (int j = 0; j < textFields.getLength(); j++) {
			    Node textField = textFields.item(j);
			    builder.append(textField.getNodeValue());
			}
			String strNodeContents = builder.toString();

			// Store the contents in the matching description field
			switch(intDescriptionCode) {
				// Both forms, with and without the prefix, fill the same field, and the last one
				// seen wins.
				case 2:	// Fall through to next
				case 3:
					objProgramme.strDescription = strNodeContents;
					break;
				case 0:	// Fall through to next
				case 1:
					objProgramme.strShortDescription = strNodeContents;
					break;
			}
		}
	}
	
	/**
	 * Return the currently-playing programme or null if none
	 * 
	 * @return The display-time {@link Programme} or null
	 */
	public Programme getCurrentProgramme() {
		if(arrProgrammes != null) {
			Date dtNow = new Date();
			for(Programme objProgramme : arrProgrammes) {
				// The start is exclusive and the end exclusive. A programme without both dtStart
				// and dtEnd is skipped.
				if(objProgramme.dtStart != null && objProgramme.dtEnd != null && objProgramme.dtStart.before(dtNow) && objProgramme.dtEnd.after(dtNow))
					return objProgramme;
			}
		}
		return null;
	}
	
	/**
	 * Clone implementation - ensures that the list of programmes is cloned properly
	 * 
	 * @see #clone() 
	 */
	@Override
	public Feed clone() throws CloneNotSupportedException {
		Feed newObj = (Feed)super.clone();
		// The list is copied and each programme is cloned, so changes to the clone's list do not
		// affect this feed; a null arrProgrammes stays null.
		if(arrProgrammes != null) {
			newObj.arrProgrammes = new ArrayList<Programme>();
			for(Programme objProgramme : arrProgrammes) {
				newObj.arrProgrammes.add(objProgramme.clone());
			}
		}
		return newObj;
	}
	
	
}
