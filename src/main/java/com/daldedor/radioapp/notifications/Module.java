/*
 * Parses one <module> element into its notifications and its shared topics, then keeps the
 * module's Firebase topic subscriptions in line with the user's stored choices. The constructor
 * hands <shared_topics> and <notifications> subtrees to two helper parsers, each reading until its
 * own end tag, and stops at </module>. subscribe first lets every Notification join or leave its
 * own topic. It then uses how many of them the user wants to decide whether the shared topics are
 * joined or left. The other two methods pass preference reads and writes on to each notification.
 */
package com.daldedor.radioapp.notifications;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.Station;

import java.io.IOException;
import java.util.ArrayList;

import org.jetbrains.annotations.Contract;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("WeakerAccess")
class Module {

    private static final String TAG_NAME = "notifications.Module";

    private String strName;
    private ArrayList<String> arrSharedTopics = new ArrayList<String>();
    private ArrayList<Notification> arrNotifications = new ArrayList<Notification>();

    // XML nodes
    private final static String XML_MODULE = "module";
    private final static String XML_NOTIFICATIONS = "notifications";
    private final static String XML_SHARED_TOPICS = "shared_topics";

    /**
     * Parse and instantiate from XML Pull Parser
     * @param objCategory parent Category object
     * @param objParser XML Pull Parser reference
     */
    Module(Category objCategory, XmlPullParser objParser) throws IOException, XmlPullParserException {

        this.strName = objParser.getAttributeValue(null, "name");

        if (this.strName == null || this.strName.isEmpty())
            throw new XmlPullParserException("Missing name attribute for <" + XML_MODULE + "> tag");

        // Events inside unrecognised child elements are skipped; only the two known start tags and
        // the closing </module> change anything.
        for (int intEvent = objParser.next(); intEvent != XmlPullParser.END_DOCUMENT; intEvent = objParser.next()) {

            String strTagName = objParser.getName();

            switch (intEvent) {

                case XmlPullParser.START_TAG:
                    if (strTagName.equalsIgnoreCase(XML_SHARED_TOPICS))
                        parseSharedTopicsNode(objParser);
                    else if (strTagName.equalsIgnoreCase(XML_NOTIFICATIONS))
                        parseNotificationsNode(objParser);
                    break;

                case XmlPullParser.END_TAG:
                    if (strTagName.equalsIgnoreCase(XML_MODULE))
                        return;
                    break;

            }

        }

    }

    @Contract(pure = true)
    public String getName() { return this.strName; }

    /**
     * Parse <shared_topics> node subtree and populate arrSharedTopics list
     */
    private void parseSharedTopicsNode(XmlPullParser objParser) throws IOException, XmlPullParserException {

        // Holds the text of the latest TEXT event, so each </topic> end tag adds whatever text
        // came just before it.
        String strCurrentNodeText = "";

        for (int intEvent = objParser.next(); intEvent != XmlPullParser.END_DOCUMENT; intEvent = objParser.next()) {

            String strTagName = objParser.getName();

            switch (intEvent) {

                case XmlPullParser.START_TAG:
                    break;

                case XmlPullParser.TEXT:
                    strCurrentNodeText = objParser.getText();
                    break;

                case XmlPullParser.END_TAG:
                    // Example: <shared_topics><topic>sport</topic></shared_topics> adds "sport" at
                    // </topic> and returns at </shared_topics>.
                    if (strTagName.equalsIgnoreCase(XML_SHARED_TOPICS))
                        return;
                    if (strTagName.equalsIgnoreCase("topic"))
                        this.arrSharedTopics.add(strCurrentNodeText);
                    break;

            }

        }

    }

    /**
     * Parse <notifications> node subtree and populate arrNotifications list
     */
    private void parseNotificationsNode(XmlPullParser objParser) throws IOException, XmlPullParserException {

        for (int intEvent = objParser.next(); intEvent != XmlPullParser.END_DOCUMENT; intEvent = objParser.next()) {

            String strTagName = objParser.getName();

            switch (intEvent) {

                case XmlPullParser.START_TAG:
                    // Notification reads its own subtree up to </notification>, so this loop
                    // resumes after it and stops at </notifications>.
                    if (strTagName.equalsIgnoreCase("notification"))
                        this.arrNotifications.add(new Notification(this, objParser));
                    break;

                case XmlPullParser.END_TAG:
                    if (strTagName.equalsIgnoreCase(XML_NOTIFICATIONS))
                        return;
                    break;

            }

        }

    }

    /**
     * Subscribe all notifications within this module
     */
    public void subscribe(Context objContext) {

        // Counts notifications the user wants, whether or not they have a topic, because
        // Notification.subscribe returns true on the preference alone.
        int intConstituentTopicsSubscribedTo = 0;

        // Subscribe all notifications within this module
        for(Notification objNotification : this.arrNotifications) {
            intConstituentTopicsSubscribedTo += objNotification.subscribe(objContext) ? 1 : 0;
        }

        // Shared topics follow the module as a whole: with any wanted notification they are
        // subscribed, otherwise unsubscribed. Example: three notifications with the user opted out
        // of two give a count of 1, so every shared topic is subscribed. Opting out of all three,
        // or a module with no notifications, gives 0 and unsubscribes them.
        if (this.arrSharedTopics != null && this.arrSharedTopics.size() > 0) {

            try {

                String strFolderName = Station.getFolderNameForCurrentPackage(objContext);

                // Without a folder name no full topic can be built, so shared topics are left as
                // they are.
                if (strFolderName != null && !strFolderName.isEmpty()) {

                    FirebaseMessaging objFirebaseMessaging = FirebaseMessaging.getInstance();

                    for (String strSharedTopic : this.arrSharedTopics) {

                        // The folder name is prepended with no separator, the same way
                        // Notification builds its single topic.
                        String strFullTopic = strFolderName + strSharedTopic;

                        if (intConstituentTopicsSubscribedTo > 0) {
                            Log.d(TAG_NAME, "Subscribed to Firebase topic: " + strFullTopic);
                            objFirebaseMessaging.subscribeToTopic(strFullTopic);
                        } else {
                            Log.d(TAG_NAME, "Unsubscribed from Firebase topic: " + strFullTopic);
                            objFirebaseMessaging.unsubscribeFromTopic(strFullTopic);
                        }
                    }

                }

            } catch (Exception objException) {
                // Failures here are logged rather than thrown, so the per-notification
                // subscriptions made above still stand.
                Log.exception(objContext, TAG_NAME, objException, "Exception thrown subscribing to firebase topic");
            }

        }

    }

    /**
     * Return whether any notification within this module subscribed to by user
     */
    boolean receiveNotifications(AppCompatActivity objActivity) {

        boolean blnReturn = false;

        // Short-circuits after the first notification the user wants; a module with no
        // notifications returns false.
        for(Notification objNotification : this.arrNotifications)
            if (blnReturn || objNotification.userHasSubscribed(objActivity))
                blnReturn = true;

        return blnReturn;

    }

    /**
     * Set whether user wants to subscribe to all notifications within this module
     */
    public void setReceiveNotifications(AppCompatActivity objActivity, boolean blnSubscribe) {

        // Each notification stores its own preference key and sends its own analytics event.
        for(Notification objNotification : this.arrNotifications)
            objNotification.setReceiveNotifications(objActivity, blnSubscribe);

    }

}
