/*
 * On boot completion, starts the polling service unless it is already running or notifications are
 * disabled, logging any exception instead of crashing the receiver.
 */
package app.status.saver.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.status.saver.service.Observer
import app.status.saver.util.isNotificationEnabled
import app.status.saver.util.logEvent

class StartUpReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            try {
                // A non-null instance means the service already ran onStartCommand and is polling.
                if (Observer.getInstance() != null) {
                    return
                }

                if (isNotificationEnabled(context!!)) {
                    context.startService(Intent(context, Observer::class.java))
                }
            }catch(e: Exception){
                logEvent(e.message.toString())
            }
        }
    }
}
