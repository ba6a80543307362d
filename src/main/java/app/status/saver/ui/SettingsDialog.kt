/*
 * A dialog fragment with two switches, each loaded from stored settings. When a switch is toggled,
 * it logs an event, stores the new value and applies it at once. Night mode goes through
 * AppCompatDelegate, and notifications start or stop the Observer service.
 */
package app.status.saver.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment

import app.status.saver.R
import app.status.saver.service.Observer
import app.status.saver.util.isNightMode
import app.status.saver.util.isNotificationEnabled
import app.status.saver.util.logEvent
import app.status.saver.util.setNightMode
import app.status.saver.util.setNotificationEnabled

import kotlinx.android.synthetic.main.dialog_settings.*

/**
 * Shows the stored night mode and notification settings and applies a change at once.
 */
class SettingsDialog : DialogFragment() {

    companion object {
        fun newInstance(): SettingsDialog {
            return SettingsDialog()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listeners store settings and start or stop the service through the application
        // context, so none of them hold the dialog's own context.
        val context = requireContext().applicationContext

        // The stored value is set before the listener is attached, so showing the dialog neither
        // logs an event nor starts or stops the service.
        switchNightMode.isChecked = isNightMode(context)
        switchNightMode.setOnCheckedChangeListener { _, isChecked ->
            logEvent("nightMode")
            setNightMode(context, isChecked)
            // Changing the default night mode makes AppCompat recreate its running activities, so
            // the new theme shows without a restart.
            AppCompatDelegate.setDefaultNightMode(
                if (isChecked) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
            )
        }

        switchNotifications.isChecked = isNotificationEnabled(context)
        switchNotifications.setOnCheckedChangeListener { _, isChecked ->
            logEvent("notifications")
            setNotificationEnabled(context, isChecked)
            val intent = Intent(context, Observer::class.java)
            if (isChecked) context.startService(intent) else context.stopService(intent)
        }
    }
}
