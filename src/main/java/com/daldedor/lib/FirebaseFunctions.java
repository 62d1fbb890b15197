/*
 * Adds a labelled value to a Bundle, splitting http(s) URLs into domain, path and query entries
 * and capping each stored string at 100 characters.
 */
package com.daldedor.lib;

import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FirebaseFunctions {

    public static void convertLabelToUrlPartsIfUrlOtherwiseTrim(Bundle objBundle, String strLabel, String strValue) {
        if (strValue == null) {
            return;
        }

        // Spaces become underscores, so the label "Stream URL" gives keys like Stream_URL_domain.
        String strLabelFormatted = strLabel.replace(" ", "_");

        try {
            Matcher objMatcher = Pattern.compile("^https?://([^/?]*)(/?[^?]*)\\??(.*)?").matcher(strValue);

            if (objMatcher.find()) {
                objBundle.putString(strLabelFormatted + "_domain", trimValue(objMatcher.group(1)));
                objBundle.putString(strLabelFormatted + "_path", trimValue(objMatcher.group(2)));
                objBundle.putString(strLabelFormatted + "_param", trimValue(objMatcher.group(3)));
                return;
            }
        } catch (PatternSyntaxException e) {}

        // A value that doesn't match is stored under the plain label.
        objBundle.putString(strLabelFormatted, trimValue(strValue));
    }

    private static String trimValue(String strValue) {
        if (strValue == null) {
            return "";
        }

        return (strValue.length() > 100) ? strValue.substring(0, 100) : strValue;
    }

}
