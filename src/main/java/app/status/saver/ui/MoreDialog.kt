/*
 * A dialog fragment whose two buttons each log an event and then start an activity. One opens the
 * app's store page through a market uri. The other sends a plain-text store link through a
 * chooser.
 */
package app.status.saver.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import app.status.saver.R
import app.status.saver.util.logEvent

import kotlinx.android.synthetic.main.dialog_more.*

/**
 * Rates the app on its store page or shares that page's link.
 */
class MoreDialog : DialogFragment() {

    companion object {
        fun newInstance(): MoreDialog {
            return MoreDialog()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once when the view is created. Both links are built from this package name, so they
        // always name the installed app.
        val packageName = requireContext().packageName

        btnRate.setOnClickListener {
            logEvent("rate")
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        }

        btnShareApp.setOnClickListener {
            logEvent("shareApp")
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=$packageName")
            // The chooser lets the user pick the target app each time, under the title from the
            // share_app string.
            startActivity(Intent.createChooser(share, getString(R.string.share_app)))
        }
    }
}
