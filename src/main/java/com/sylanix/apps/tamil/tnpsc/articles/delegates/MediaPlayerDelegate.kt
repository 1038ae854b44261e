/*
 * Callback interface for a play request at a list position, given that row's play/pause image.
 */
package com.sylanix.apps.tamil.tnpsc.articles.delegates

import android.widget.ImageView

interface MediaPlayerDelegate {
    fun onPlay(position: Int, playOrPauseButtonImageView: ImageView)
}
