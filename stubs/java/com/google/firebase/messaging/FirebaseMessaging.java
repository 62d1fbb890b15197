// Stand-in for Firebase Messaging: keeps the set of topics this device is subscribed to.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final Pattern PATTERN_TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static FirebaseMessaging objInstance;
    private final Set<String> arrTopics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static synchronized FirebaseMessaging getInstance() {
        if (objInstance == null) {
            objInstance = new FirebaseMessaging();
        }
        return objInstance;
    }

    public Task<Void> subscribeToTopic(String strTopic) {
        arrTopics.add(checkTopic(strTopic));
        // Returns a task that is already complete and contacts no server, unlike the library,
        // whose task completes only once the subscription is done.
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String strTopic) {
        arrTopics.remove(checkTopic(strTopic));
        return Tasks.forResult(null);
    }

    public Set<String> getTopics() {
        synchronized (arrTopics) {
            return new LinkedHashSet<>(arrTopics);
        }
    }

    private static String checkTopic(String strTopic) {
        if (strTopic != null && strTopic.startsWith("/topics/")) {
            strTopic = strTopic.substring(8);
        }
        if (strTopic == null || !PATTERN_TOPIC.matcher(strTopic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + strTopic);
        }
        return strTopic;
    }
}
