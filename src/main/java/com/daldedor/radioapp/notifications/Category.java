/*
 * Builds one notification category from a <category> XML element and passes subscription calls
 * down to the modules parsed inside it. The constructor reads the name attribute, then keeps
 * pulling events. It hands each <module> start tag to Module, which consumes that module's
 * subtree, and stops at the closing </category> tag. subscribe, receiveNotifications and
 * setReceiveNotifications each loop over the modules in document order.
 */
package com.daldedor.radioapp.notifications;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Category {

    private String strName;

    private ArrayList<Module> arrModules = new ArrayList<Module>();

    /*******************************************************************************************************
     * Parse and instantiate from supplied XML Pull Parser
     *******************************************************************************************************/
    Category(XmlPullParser objParser) throws IOException, XmlPullParserException {

        this.strName = objParser.getAttributeValue(null, "name");

        // A missing or empty name aborts the whole parse, since the exception propagates out to
        // the caller's parser loop.
        if (this.strName == null || this.strName.isEmpty())
            throw new XmlPullParserException("Missing name attribute for <category> tag");

        for (int intEvent = objParser.next(); intEvent != XmlPullParser.END_DOCUMENT; intEvent = objParser.next()) {

            String strTagName = objParser.getName();

            switch (intEvent) {

                case XmlPullParser.START_TAG:
                    if (strTagName.equalsIgnoreCase("module"))
                        this.arrModules.add(new Module(this, objParser));
                    break;

                case XmlPullParser.END_TAG:
                    // Returning here leaves the parser just past </category>, so the caller's loop
                    // carries on with later elements; matching ignores case, so </Category> also
                    // ends it.
                    if (strTagName.equalsIgnoreCase("category"))
                        return;
                    break;

            }

        }

    }

    /* Return name */
    @SuppressWarnings("unused")
    public String getName() { return this.strName; }

    /**
     * Subscribe to all notifications within this category
     */
    public void subscribe(Context objContext) {

        for(Module objModule : this.arrModules)
            objModule.subscribe(objContext);

    }

    /**
     * Return whether any module within this category has notifications subscribed to by user
     */
    boolean receiveNotifications(AppCompatActivity objActivity) {

        boolean blnReturn = false;

        // Once one module reports true, the short-circuit stops querying the rest; with no modules
        // the result stays false.
        for(Module objModule : this.arrModules)
            if (blnReturn || objModule.receiveNotifications(objActivity))
                blnReturn = true;

        return blnReturn;

    }

    /**
     * Set whether user wants to subscribe to all notifications within this category
     */
    public void setReceiveNotifications(AppCompatActivity objActivity, boolean blnReceive) {
        for(Module objModule : this.arrModules)
            objModule.setReceiveNotifications(objActivity, blnReceive);
    }

}
