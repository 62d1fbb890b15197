/*
 * Looks up a named attribute's value, either from a DOM node or from an attribute map, and returns
 * null when the attribute is absent.
 */
package com.daldedor.lib;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLFunctions {

    public static String getAttributeValue(Node node, String strAttribute) {
        String strValue = null;
        // getAttributes returns null for nodes that are not elements, and that case also yields
        // null here.
        NamedNodeMap objAttributesNodeMap = node.getAttributes();
        if (objAttributesNodeMap != null) {
            Node objAttributeNode = objAttributesNodeMap.getNamedItem(strAttribute);
            if (objAttributeNode != null)
                strValue = objAttributeNode.getNodeValue();
        }

        return strValue;
    }

    public static String getNamedItemValueFromNodeMap(NamedNodeMap objAttributesNodeMap, String strAttribute) {
        String strValue = null;

        // The map must be non-null here, since this method has no null check.
        Node objAttributeNode = objAttributesNodeMap.getNamedItem(strAttribute);
        if (objAttributeNode != null)
            strValue = objAttributeNode.getNodeValue();

        return strValue;
    }
}
