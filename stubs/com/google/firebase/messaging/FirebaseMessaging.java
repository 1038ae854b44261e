// Stand-in for Firebase Cloud Messaging (not available here): one random token per process, topic subscriptions kept in a set, nothing leaves the app.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new DoneTask<>(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return new DoneTask<>(null);
    }

    /** A task that has already succeeded; each listener is posted to the main looper. */
    private static final class DoneTask<T> extends Task<T> {
        private final T result;

        DoneTask(T result) {
            this.result = result;
        }

        @Override
        public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
            return this;
        }

        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public Exception getException() {
            return null;
        }

        @Override
        public T getResult() {
            return result;
        }
    }
}
