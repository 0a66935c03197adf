package com.briterio.musicplayer.view.radio

import android.view.View

import androidx.core.view.WindowInsetsCompat

import dev.chrisbanes.insetter.InitialState
import dev.chrisbanes.insetter.OnApplyInsetsListener

/**
 * Leaves the insets untouched, so registering it changes no padding or margins.
 */
class PlaylistsWindowInsetsListener(view: View) : OnApplyInsetsListener {

    override fun onApplyInsets(v: View, insets: WindowInsetsCompat, initialState: InitialState) {
        // The insets pass on unchanged
    }
}
