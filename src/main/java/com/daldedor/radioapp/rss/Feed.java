package com.daldedor.radioapp.rss;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.daldedor.lib.HttpFunctions;
import com.daldedor.lib.InputStreamWithConnection;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.DbAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds one RSS or Atom feed: channel fields parsed from XML, the items under it, and when it was
 * last fetched. Only the URL survives parcelling, so other fields must be filled again by update
 * or loadFromDatabase.
 */
public class Feed implements Parcelable {
	// Properties:
	public static final String TAG_NAME = "com.daldedor.radioapp.rss";

	public String strTitle;
	public String strDescription;
	public String strLink;
	public String strURL;
	public String strLanguage;
	public String strPubDate;
	public String strCopyright;
	public String strGenerator;
	public String strImage;
	public int intTTL;
	public Date dtLastUpdated;
	public ArrayList<Item> arrItems = new ArrayList<Item>();

    /**
     * Zero means no post-processing; POST_PROCESS_LISTEN_AGAIN_GROUP_SHOWS makes
     * applyPostProcessing collapse items to one per show.
     */
    public int intPostProcessAction = 0;
    public static final int POST_PROCESS_LISTEN_AGAIN_GROUP_SHOWS = 1;

	public Feed(Parcel in)
	{
		readFromParcel(in);
	}

	/**
	 * A feed built here has no dtLastUpdated, so requiresUpdate returns true until update or
	 * loadFromDatabase sets it.
	 */
	public Feed(String URL) {
		strURL = URL;
	}
	/**
	 * Check if current RSS feed is older than three minutes.
	 */
	public boolean requiresUpdate() {
		// Current time:
		Date dtNow = new Date();
		// Return whether the update interval has passed:
		return dtLastUpdated == null || (dtNow.getTime() - dtLastUpdated.getTime() > 3 * 60 * 1000);
	}

	// region /// XML PARSING FUNCTIONS:
	/**
	 * Initialise XML parser and loop through XML feed.
	 */
	public void update(Context objContext) {
		// Any exception, including a bad ttl number, stops the parse and skips saving, leaving
		// dtLastUpdated unchanged so the next requiresUpdate check asks again.
		InputStreamWithConnection objInputStreamWithConnection = null;
		try {
			// Append max-results where necessary for YouTube feeds:
			if (strURL.matches("(?imx)gdata.youtube.com/feeds/api/") && !strURL.matches("(?imx)gdata.youtube.com/feeds/api/.*?max-results=")) {
				// Adds "&" if the URL already has a query string, else "?", so for example
				// "...?v=2" becomes "...?v=2&max-results=10".
				strURL += ((strURL.contains("?") ? "&" : "?") + "max-results=10");
			}
			
			// Clear arrItems array:
			arrItems = new ArrayList<Item>();


			// Retrieve XML DOM object from URL:
			objInputStreamWithConnection = HttpFunctions.getInputStreamForUrl(strURL);

			// URL retrieved:
			if (objInputStreamWithConnection.objInputStream != null) {
				// Create parser:
				XmlPullParserFactory objXmlPullParserFactory = XmlPullParserFactory.newInstance();
				// Namespace awareness makes getName return local names and getPrefix return
				// prefixes such as "media" and "itunes", which handleItem relies on.
				objXmlPullParserFactory.setNamespaceAware (true);
				XmlPullParser objXmlPullParser = objXmlPullParserFactory.newPullParser();
				// A null encoding lets the parser detect it from the XML declaration or the
				// stream.
				objXmlPullParser.setInput(objInputStreamWithConnection.objInputStream, null);
				// Initialise variables:
				int event = objXmlPullParser.getEventType();
				String text = "";
				// Loop through document until end:
				while (event != XmlPullParser.END_DOCUMENT) {
					// getName is null for TEXT events; the switches below only read it for tag
					// events.
					String name = objXmlPullParser.getName();
					switch (event) {
					case XmlPullParser.START_TAG:
						// Item XML tag:
						switch (name) {
						case "item":
							// handleItem and handleEntry consume events up to the closing tag, so
							// channel-level END_TAG handling below never sees item children such
							// as an item's title.
							handleItem(objXmlPullParser);
							break;
						case "entry":
							handleEntry(objXmlPullParser);
							break;
						}
						// Fall through so text is read from the parser's current event:
					case XmlPullParser.TEXT:
						// After a START_TAG this picks up null, so text from a previous element is
						// not carried into the next closing tag.
						text = objXmlPullParser.getText();
						break;
					case XmlPullParser.END_TAG:
						switch (name) {
						case "title":
							// Because item and entry children are consumed by their handlers, this
							// title is the channel's own title.
							strTitle = tidy(text);
							break;
						case "description":
							strDescription = tidy(text);
							break;
						case "link":
							strLink = text;
							break;
						case "language":
							strLanguage = text;
							break;
						case "pubDate":
							strPubDate = text;
							break;
						case "copyright":
							strCopyright = text;
							break;
						case "generator":
							strGenerator = text;
							break;
						case "image":
							strImage = text;
							break;
						case "ttl":
							// A non-numeric ttl throws here and aborts the whole update through
							// the outer catch.
							intTTL = Integer.parseInt(text);
							break;
						}
						break;
					}

					// Next event:
					event = objXmlPullParser.next();
				}
			}
			try {
				// Runs even when no stream was returned, so the connection is always released
				// before items are processed and saved.
				objInputStreamWithConnection.closeAndDisconnect();
			}
			catch (Exception ex) {
				// Don't throw exception if closing stream fails:
			}

            // Apply post-parsing processing:
            applyPostProcessing();

			// Set dtLastUpdated to now:
			dtLastUpdated = new Date();
			// Save records to database:
			saveToDatabase(objContext);
		}
		catch (Exception ex) {
			Log.e(TAG_NAME, "Error updating RSS feed");
			ex.printStackTrace();
			if (objInputStreamWithConnection != null) objInputStreamWithConnection.closeAndDisconnect();
		}
	}

    private void applyPostProcessing() {
        // The grouping runs after parsing so it sees every item, and before saving so only grouped
        // items reach the database.
        if (intPostProcessAction == POST_PROCESS_LISTEN_AGAIN_GROUP_SHOWS) {
            ArrayList<Item> arrGroupedItems = new ArrayList<>();
            final ArrayList<String> sourceUrlProcessed = new ArrayList<>();

            // Loop through items keeping only the first one found for each source URL:
            for (Item objItem : arrItems) {
                // Strip extracts to just the show name:
                try {
                    // Keeps everything before the first "[", e.g. "Breakfast Show [Monday 7am]"
                    // becomes "Breakfast Show".
                    Pattern objRegExPattern = Pattern.compile("^[^\\[]*", Pattern.DOTALL);
                    // A null title is matched as empty, so it becomes "" and sorts first.
                    Matcher objRegexMatcher = objRegExPattern.matcher(objItem.strTitle == null ? "" : objItem.strTitle);

                    if (objRegexMatcher.find())
                        objItem.strTitle = objRegexMatcher.group().trim();

                    if (objItem.strDescription != null) {
                        objRegexMatcher = objRegExPattern.matcher(objItem.strDescription);

                        if (objRegexMatcher.find())
                            objItem.strDescription = objRegexMatcher.group().trim();
                    }
                }
                catch (PatternSyntaxException expPatternSyntaxException) {
                    // Don't process string if pattern matching fails:
                }

                // Add item to grouped items if we haven't already got an item for this show:
                if (!sourceUrlProcessed.contains(objItem.strSourceUrl)){
                    // Only the first item per source URL is kept, so feed order decides which
                    // episode represents a show; a null source URL groups all such items as one.
                    sourceUrlProcessed.add(objItem.strSourceUrl);
                    // -1 marks duration and size as not applying to a grouped show entry.
                    objItem.intDuration = -1;
                    objItem.intSize = -1;
                    objItem.blnGroupedListenAgainRssFeed = true;
                    arrGroupedItems.add(objItem);
                }
            }

            // Shows are listed alphabetically by the stripped title, not in feed order.
            Collections.sort(arrGroupedItems, new Comparator<Item>() {
                @Override
                public int compare(Item itemA, Item itemB) {
                    return itemA.strTitle.compareTo(itemB.strTitle);
                }
            });

            // Replaces the parsed list, so saveToDatabase stores only the grouped items.
            arrItems = arrGroupedItems;
        }
    }

    /**
	 * Handle feed item XML parsing. */
	private void handleItem(XmlPullParser objXmlPullParser) {
		// Each item keeps a reference to this feed; items loaded from the database do not.
		Item objItem = new Item(this);
		
		try {
			int event = objXmlPullParser.next();
			String name;
			String text = "";
			String prefix;
			itemLoop:
			while (event != XmlPullParser.END_DOCUMENT) {
				// Get XML element name and prefix where relevant:
				name = objXmlPullParser.getName();
				// getPrefix is null for TEXT events and unprefixed tags, hence the null checks
				// below.
				prefix = objXmlPullParser.getPrefix();
				
				// Evaluate event type:
				switch (event) {
				case XmlPullParser.START_TAG:
					switch (name) {
					
					case "enclosure":
					case "source":
					case "content":
					case "image":
						switch (name) {
						case "enclosure":
                            String strType = objXmlPullParser.getAttributeValue(null, "type");
                            // An enclosure with no type, or an image type, is taken as the
                            // thumbnail; audio enclosures only record their MIME type.
                            if (strType == null || strType.isEmpty() || strType.startsWith("image/")) {
                                // Assume image, if not specified:
                                objItem.strThumbnail = objXmlPullParser.getAttributeValue(null, "url");

								// Read file size if applicable:
								String strSize = objXmlPullParser.getAttributeValue(null, "length");
								if (strSize != null && !strSize.isEmpty()) {
									// A non-numeric length throws and ends this item's parse
									// early, though the partial item is still added.
									objItem.intSize = Integer.parseInt(strSize);
								}
							}
							else if (strType.startsWith("audio/")) {
                                objItem.strAudioType = strType;
                            }
							break;
						case "content":
							if (prefix != null && prefix.equalsIgnoreCase("media")) {
								String strDuration = objXmlPullParser.getAttributeValue (null, "duration");
								if (strDuration != null) {
									// Parsed as float and truncated, e.g. "1800.5" gives 1800
									// seconds.
									objItem.intDuration = (int)Float.parseFloat(strDuration);
								}
							}
							break;
						case "image":
							// Only itunes:image sets a thumbnail from its href; other image
							// elements are ignored here.
							if (prefix != null && prefix.equalsIgnoreCase("itunes"))
								objItem.strThumbnail = objXmlPullParser.getAttributeValue (null, "href");
							
							break;
						case "source":
							// The source URL is what applyPostProcessing groups by, and is the
							// fallback link below.
							objItem.strSourceUrl = objXmlPullParser.getAttributeValue (null, "url");

							break;
						}
						break;
					}
					break;
				case XmlPullParser.TEXT:
					// Text persists until the next TEXT event, so an empty element closing after
					// another reuses the previous element's text.
					text = objXmlPullParser.getText();
					break;
				case XmlPullParser.END_TAG:
					switch (name) {
					case "title":
						objItem.strTitle = tidy(text);
						break;
					// With namespace awareness on, getName returns the local name only, so
					// itunes:duration arrives as "duration".
					case "duration":
						objItem.strDuration = text;
						break;
					case "author":
						objItem.strAuthor = text;
						break;
					case "link":
						objItem.strLink = text;
						break;
					case "guid":
						objItem.strGUID = text;
						break;
					case "pubDate":
						objItem.strPubDate = text;
						break;
					case "category":
						objItem.strCategory = text;
						break;
					case "description":
						objItem.strDescription = tidy(text);
						break;
					case "source":
						objItem.strSourceName = text;
						break;
					case "thumbnail":
						// Only assign if not already assigned:
						if (objItem.strThumbnail == null || objItem.strThumbnail.isEmpty())
							objItem.strThumbnail = text;
						break;
					// Leaving on the item's own END_TAG returns control to update with the parser
					// positioned there.
					case "item":
						// Stop now this item is complete:
						break itemLoop;
					}
					break;
				}
				
				// Next event:
				event = objXmlPullParser.next();
			}
		}
		catch (Exception ex) {
			// The item is still added below with whatever fields were read before the failure.
			Log.e(TAG_NAME, "Exception thrown parsing item XML");
			ex.printStackTrace();
		}

        // Make sure a link has been specified on the item:
        if ((objItem.strLink == null || objItem.strLink.isEmpty())
              && objItem.strSourceUrl != null && !objItem.strSourceUrl.isEmpty()) {
            // Items without a link fall back to their source URL so every item has something to
            // open where possible.
            objItem.strLink = objItem.strSourceUrl;
        }
		arrItems.add(objItem);
	}
	
	/**
	 * Handle feed entry XML parsing. */
	private void handleEntry(XmlPullParser objXmlPullParser) {
		// Atom entries are mapped onto the same Item fields as RSS items.
		Item objItem = new Item(this);
		
		try {
			int event = objXmlPullParser.next();
			String name;
			String text = "";
			entryLoop:
			while (event != XmlPullParser.END_DOCUMENT) {
				// Get XML element name:
				name = objXmlPullParser.getName();
				
				// Evaluate event type:
				switch (event) {
				// Start tags are ignored, so Atom attributes such as link href are not read.
				case XmlPullParser.TEXT:
					text = objXmlPullParser.getText();
					break;
				case XmlPullParser.END_TAG:
					switch (name) {
					case "entry":
						// Note, currently Entry properties are added to the same properties as Item.
						// If these methods get any more complicated, separate object types will
						// probably be sensible to avoid duplication.
						
						// Stop now this entry is complete:
						break entryLoop;
					case "title":
						objItem.strTitle = tidy(text);
						break;
					case "id":
						objItem.strGUID = text;
						break;
					case "published":
						objItem.strPubDate = text;
						break;
					case "content":
						objItem.strDescription = tidy(text);
						break;
					}
					break;
				}
				
				// Next event:
				event = objXmlPullParser.next();
			}
		}
		catch (Exception ex) {
			// As with items, a partial entry is still added after a parse failure.
			Log.e(TAG_NAME, "Exception thrown parsing item XML");
			ex.printStackTrace();
		}
		
		arrItems.add(objItem);
	}

	/**
	 * Null input, the text of an empty element, gives null.
	 */
	private static String tidy(String strText) {
		if (strText == null) return null;
		// Replace HTML entities:
		strText = strText.replaceAll("&amp;#39;", "'");
		// Handles the double-escaped form first so "&amp;#39;" does not become "&'" on the second
		// pass.
		strText = strText.replaceAll("&#39;", "'");

		// Remove text after read more tag:
		int intReadMorePosition = strText.indexOf("<hr id=\"system-readmore\" />");
		// Uses > 0 so a marker at position 0 leaves the text unchanged rather than emptying it.
		if (intReadMorePosition > 0) {
			strText = strText.substring(0, intReadMorePosition);
		}

		// Trim text before returning:
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Converts HTML markup and entities to plain text; FROM_HTML_MODE_LEGACY matches the
			// older single-argument behaviour used below API 24.
			return Html.fromHtml(strText, Html.FROM_HTML_MODE_LEGACY).toString().trim();
		}
		else {
			//noinspection deprecation
			return Html.fromHtml(strText).toString().trim();
		}
	}
	// endregion

	// region /// REQUIRED FUNCTIONS FOR ALL PARCELABLES:
	@Override
	public int describeContents() { return 0; }

	/**
	 * Only the URL is written; the receiver must call update or loadFromDatabase to get feed
	 * content and items.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(strURL);
	}
	public static final Parcelable.Creator<Feed> CREATOR = new Parcelable.Creator<Feed>()
	{
		public Feed createFromParcel(Parcel in)
		{
			return new Feed(in);
		}

		public Feed[] newArray(int size)
		{
			return new Feed[size];
		}
	};
	/**
	 * Must read fields in the same order writeToParcel writes them.
	 */
	public void readFromParcel(Parcel in)
	{
		strURL = in.readString();
	}
	// endregion

	// region /// CACHING FUNCTIONS:
	/**
	 * Save the current feed data to the database. */
	private void saveToDatabase(Context objContext) {
		// Initialise database adapter and open database:
		DbAdapter objDbAdapter = new DbAdapter(objContext);
		// The database is opened and closed per save, so nothing is held open between updates.
		objDbAdapter.open();
		
		// Create content values for feed URL plus various feed properties:
		ContentValues objContentValues = new ContentValues();
		objContentValues.put("url", strURL);
		objContentValues.put("title", strTitle);
		objContentValues.put("description", strDescription);
		objContentValues.put("link", strLink);
		objContentValues.put("language", strLanguage);
		objContentValues.put("pub_date", strPubDate);
		objContentValues.put("copyright", strCopyright);
		objContentValues.put("generator", strGenerator);
		objContentValues.put("image", strImage);
		objContentValues.put("ttl", intTTL);
		// dtLastUpdated is always set before saveToDatabase runs in update, so this never sees
		// null there.
		objContentValues.put("last_updated", dtLastUpdated.getTime());
		
		// Insert feed with replace on conflict resolution strategy:
		objDbAdapter.objDb.insertWithOnConflict("tbl_feed", null, objContentValues, SQLiteDatabase.CONFLICT_REPLACE);
		
		// Delete all current feed items for this feed:
		objDbAdapter.objDb.delete("tbl_feed_item", "fk_feed_url = ?", new String[] {strURL});
		
		// Loop through feed items adding them to the database:
		for (Item objItem: arrItems) {
			// Create content values for feed item:
			objContentValues = new ContentValues();
			objContentValues.put("fk_feed_url", strURL);
			objContentValues.put("title", objItem.strTitle);
			objContentValues.put("author", objItem.strAuthor);
			objContentValues.put("link", objItem.strLink);
			objContentValues.put("guid", objItem.strGUID);
			objContentValues.put("pub_date", objItem.strPubDate);
			objContentValues.put("category", objItem.strCategory);
			objContentValues.put("description", objItem.strDescription);
			objContentValues.put("duration", objItem.strDuration);
			objContentValues.put("size", objItem.intSize);
			objContentValues.put("thumbnail", objItem.strThumbnail);
			objContentValues.put("source_url", objItem.strSourceUrl);
			objContentValues.put("source_name", objItem.strSourceName);
			objContentValues.put("audio_type", objItem.strAudioType);
			objContentValues.put("duration_seconds", objItem.intDuration);
			
			// Insert feed with replace on conflict resolution strategy:
			objDbAdapter.objDb.insertWithOnConflict("tbl_feed_item", null, objContentValues, SQLiteDatabase.CONFLICT_REPLACE);
		}
		
		// Close database:
		objDbAdapter.close();
	}
	
	/**
	 * Restores the last saved feed and items without a network fetch; with no saved row the
	 * channel fields stay as they were.
	 */
	public void loadFromDatabase(Context objContext) {
		// Only attempt to load with a valid feed URL:
		if (strURL != null && !strURL.isEmpty()) {
			// Initialise database adapter and open database:
			DbAdapter objDbAdapter = new DbAdapter(objContext);
			objDbAdapter.open();
			
			// Select feed:
			Cursor objCursor = objDbAdapter.objDb.query("tbl_feed",
					new String[] {"url", "title", "description", "link", "language", "pub_date", "copyright", "generator", "image", "ttl", "last_updated"},
					"url = ?",
					new String[] {strURL},
					null,
					null,
					null);
			
			// Only read if objCursor variable is not null:
			if (objCursor != null) {
				// Only read if objCursor has any rows:
				if (objCursor.getCount() > 0) {
					// Column indexes follow the projection order above and must change with it.
					objCursor.moveToFirst();
					strURL = objCursor.getString(0);
					strTitle = objCursor.getString(1);
					strDescription = objCursor.getString(2);
					strLink = objCursor.getString(3);
					strLanguage = objCursor.getString(4);
					strPubDate = objCursor.getString(5);
					strCopyright = objCursor.getString(6);
					strGenerator = objCursor.getString(7);
					strImage = objCursor.getString(8);
					intTTL = objCursor.getInt(9);
					// Restoring last_updated lets requiresUpdate treat a recently cached feed as
					// fresh.
					dtLastUpdated = new Date(objCursor.getLong(10));
				}
				objCursor.close();
			}
			
			// Clear arrItems array:
			arrItems = new ArrayList<Item>();
			
			// Select feed items ordered by pk_id ascending:
			objCursor = objDbAdapter.objDb.query("tbl_feed_item",
					new String[] {"fk_feed_url", "title", "author", "link", "guid", "pub_date", "category", "description", "duration", "size", "thumbnail", "source_url", "source_name", "audio_type", "duration_seconds"},
					"fk_feed_url = ?",
					new String[] {strURL},
					null,
					null,
					"pk_id");
			
			// Only read if objCursor variable is not null:
			if (objCursor != null) {
				// Only read if objCursor has any rows:
				if (objCursor.getCount() > 0) {
					// Loop through feed items:
					for (int intItemIndex = 0; intItemIndex < objCursor.getCount(); intItemIndex++) {
						// Move to current row of cursor:
						objCursor.moveToPosition(intItemIndex);
						
						// Create new Item object and load data into object:
						Item objItem = new Item();
						// Column 0 is the feed URL and is not copied to the item.
						objItem.strTitle = objCursor.getString(1);
						objItem.strAuthor = objCursor.getString(2);
						objItem.strLink = objCursor.getString(3);
						objItem.strGUID = objCursor.getString(4);
						objItem.strPubDate = objCursor.getString(5);
						objItem.strCategory = objCursor.getString(6);
						objItem.strDescription = objCursor.getString(7);
						objItem.strDuration = objCursor.getString(8);
						objItem.intSize = objCursor.getInt(9);
						objItem.strThumbnail = objCursor.getString(10);
						objItem.strSourceUrl = objCursor.getString(11);
						objItem.strSourceName = objCursor.getString(12);
						objItem.strAudioType = objCursor.getString(13);
						// The grouped flag is not stored, so it is false on reloaded items.
						objItem.intDuration =  objCursor.getLong(14);

						// Add item to arrItems:
						arrItems.add(objItem);
					}
				}
				objCursor.close();
			}
			
			// Close database:
			objDbAdapter.close();
		}
	}
	// endregion
}
