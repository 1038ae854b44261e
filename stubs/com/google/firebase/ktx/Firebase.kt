// Stand-in for Firebase KTX (not available here): the receiver object for Firebase's Kotlin extensions.
package com.google.firebase.ktx

object Firebase
