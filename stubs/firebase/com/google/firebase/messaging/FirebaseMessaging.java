/*
 * Stand-in for Firebase's FirebaseMessaging (firebase-messaging), for the reason FirebaseInstanceId gives:
 * the token is the install's one from FirebaseInstanceId, and topic subscriptions are kept in this process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final Set<String> topics = ConcurrentHashMap.newKeySet();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return FirebaseInstanceId.getInstance().getInstanceId().continueWith(task -> task.getResult().getToken());
    }

    public Task<Void> subscribeToTopic(String topic) {
        return changeTopic(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return changeTopic(topic, false);
    }

    private Task<Void> changeTopic(String topic, boolean subscribe) {
        String name = topic != null && topic.startsWith("/topics/") ? topic.substring(8) : topic;
        if (name == null || !name.matches("[a-zA-Z0-9-_.~%]{1,900}")) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        // Only this in-process set changes and the task completes at once; the real SDK registers
        // the topic with FCM's servers, which then route the topic's messages.
        if (subscribe) topics.add(name);
        else topics.remove(name);
        return Tasks.forResult(null);
    }
}
