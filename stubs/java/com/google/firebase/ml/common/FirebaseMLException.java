// Stand-in for ML Kit's FirebaseMLException: a failed detection.
package com.google.firebase.ml.common;

public class FirebaseMLException extends Exception {

    public FirebaseMLException(String strMessage, Throwable objCause) {
        super(strMessage, objCause);
    }
}
