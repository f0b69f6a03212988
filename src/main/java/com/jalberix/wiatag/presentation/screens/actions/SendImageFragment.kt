/*
 * Preview-and-comment screen for an image, reached through the global send-image action.
 */
package com.jalberix.wiatag.presentation.screens.actions

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.jalberix.wiatag.R

/** Shows the picked image with a comment box; send hands Pair(uri, comment) back to the main screen. */
class SendImageFragment : Fragment(R.layout.fragment_send_image) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The imageUri argument is required; opening this screen without it fails here.
        val uri = requireArguments().getParcelable<Uri>("imageUri")!!
        view.findViewById<ImageView>(R.id.image)!!.setImageURI(uri)
        view.findViewById<View>(R.id.send_button)!!.setOnClickListener {
            val text = view.findViewById<EditText>(R.id.comment)!!.text.toString()
            // The result is stored on main_fragment's saved state before the pop, so that entry
            // already holds it when it returns to the top. The key must match what the main screen
            // reads.
            findNavController().getBackStackEntry(R.id.main_fragment).savedStateHandle.set("key_uri_and_text", Pair(uri, text))
            findNavController().popBackStack()
        }
    }
}
