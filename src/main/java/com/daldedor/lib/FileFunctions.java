/*
 * Works with files in the app's private files directory: it swaps a newly written file in for an
 * existing one and checks whether a file exists.
 */
package com.daldedor.lib;

import android.content.Context;

import java.io.File;

public class FileFunctions {

    public static boolean replaceExistingWithNew(String strFile, String strFileNew, Context objContext) {
        File objDir = objContext.getFilesDir();
        File objFile = new File(objDir, strFile);

        // A missing old file is not an error, but one that can't be deleted returns false without
        // renaming.
        if (objFile.exists() && !objFile.delete()) {
            return false;
        }

        return new File(objDir, strFileNew).renameTo(objFile);
    }

    public static boolean exists(String strFile, Context objContext) {
        return new File(objContext.getFilesDir(), strFile).exists();
    }

}
