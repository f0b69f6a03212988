package com.jalberix.wiatag

import android.net.Uri
import android.os.Bundle
import androidx.navigation.NavDirections

/** The nav_main graph's global actions, in the shape Safe Args writes them. */
class NavMainDirections private constructor() {
    private data class ActionGlobalSendImageFragment(val imageUri: Uri) : NavDirections {
        override fun getActionId() = R.id.action_global_sendImageFragment
        override fun getArguments() = Bundle().apply { putParcelable("imageUri", imageUri) }
    }

    companion object {
        fun actionGlobalSendImageFragment(imageUri: Uri): NavDirections = ActionGlobalSendImageFragment(imageUri)
    }
}
