package com.sylanix.apps.tamil.tnpsc.dialog

import android.app.Activity
import androidx.annotation.LayoutRes

/** Base of the dialogs that show content to share; laid out like [AppDialog]. */
open class AppShareDialog(activity: Activity, @LayoutRes layout: Int) : AppDialog(activity, layout)
