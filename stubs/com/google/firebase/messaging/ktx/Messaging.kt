// Stand-in for Firebase Cloud Messaging KTX (not available here): Firebase.messaging is the in-process FirebaseMessaging.
package com.google.firebase.messaging.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

val Firebase.messaging: FirebaseMessaging
    get() = FirebaseMessaging.getInstance()
