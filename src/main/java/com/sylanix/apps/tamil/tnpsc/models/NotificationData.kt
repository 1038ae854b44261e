/*
 * Plain holder for one notification's id, title, description, image link, time and isNotif flag.
 */
package com.sylanix.apps.tamil.tnpsc.models

class NotificationData(
        var recordId: Int,
        var title: String,
        var description: String,
        var imgURL: String,
        var time: String,
        var isNotif: Boolean
){}
