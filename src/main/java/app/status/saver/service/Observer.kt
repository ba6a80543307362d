/*
 * A foreground service polls a status media folder on external storage every five seconds and
 * posts an alert when a file is newer than a stored timestamp. onStartCommand publishes the
 * instance and posts a self-reposting Runnable on the handler; onDestroy cancels it and clears the
 * instance the boot receiver checks. A stored time of zero makes a pass record the newest file
 * time without alerting.
 */
package app.status.saver.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import app.status.saver.R
import app.status.saver.ui.MainActivity
import app.status.saver.util.getLastModified
import app.status.saver.util.logEvent
import app.status.saver.util.setLastModified

import java.io.File

class Observer : Service() {

    /**
     * Shared by both notifications; createChannel registers it on API 26 and above before either
     * is built.
     */
    private val channelId = "miscelleneous"
    /**
     * Identifies the ongoing foreground notification, distinct from the id 101 used for new-media
     * alerts.
     */
    private val notificationId = 3432785

    // Uses the main looper, on which the service is created, so every polling pass runs there.
    // onDestroy removes the pending pass.
    private val handler = Handler()

    /**
     * Called before each notification is built; notification channels exist only from API 26, so
     * older versions skip it.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val name = getString(R.string.channel_name)
            val descriptionText = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(channelId, name, importance)
            mChannel.description = descriptionText
            // Register the channel with the system.
            val notificationManager = getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Builds a dismissible alert that opens MainActivity when tapped.
     */
    private fun showNewMediaNotification() {
        createChannel()

        // Create an Intent for the activity you want to start
        val resultIntent = Intent(this, MainActivity::class.java)
        // Request code 101 differs from the 102 in onCreate, so the two pending intents are kept
        // apart.
        val pendingIntent = PendingIntent.getActivity(
                this,
                101, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT,
                null
        )

        val iconId = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            android.R.drawable.ic_dialog_alert
        else
            R.drawable.notification_icon

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(iconId)
            .setContentTitle(getString(R.string.new_image_video_available))
            .setContentText(getString(R.string.click_to_save_them))
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
        val notification = builder.build()

        val mNotificationManager = NotificationManagerCompat.from(this)

        // A failure to notify is logged and swallowed, so the polling pass still goes on to repost
        // itself.
        try {
            mNotificationManager.notify(101, notification)
        } catch (e: Exception) {
            e.printStackTrace()
            logEvent("Unable to display notification")
        }
    }

    companion object {

        /**
         * Set in onStartCommand and cleared in onDestroy; StartUpReceiver reads it to avoid a
         * second start.
         */
        private var instance: Observer? = null

        fun getInstance(): Observer? {
            return instance
        }
    }

    /**
     * Promotes the service to the foreground at creation with a non-auto-cancelling notification
     * that opens MainActivity.
     */
    override fun onCreate() {
        super.onCreate()
        createChannel()

        // Create an Intent for the activity you want to start
        val resultIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
                this,
                102, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT,
                null
        )

        val iconId = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            android.R.drawable.ic_dialog_alert
        else R.drawable.notification_icon

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(iconId)
            .setContentTitle(getString(R.string.foreground_service_running))
            .setContentText(getString(R.string.foreground_service_running_content))
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(false)
        val notification = builder.build()

        startForeground(notificationId, notification)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending polling Runnable so no pass runs after the service is gone.
        handler.removeCallbacksAndMessages(null)
        instance = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Published just before the polling loop is posted, so a non-null instance means polling
        // has started.
        instance = this

        handler.post(object : Runnable {
            // Each pass checks both storage permissions; without them it reads nothing and only
            // reschedules itself five seconds later.
            override fun run() {

                // checking storage permissions
                if (ContextCompat.checkSelfPermission(
                        this@Observer,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                    &&
                    ContextCompat.checkSelfPermission(
                        this@Observer,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {

                    val path = "${Environment.getExternalStorageDirectory()}/Whatsapp/Media/.Statuses"
                    val statusDir = File(path)
                    var lastModified = this@Observer.getLastModified()
                    val yetToBeModified = lastModified == 0L

                    // Creating folder if it doesnt exist
                    if (!statusDir.exists()) {
                        statusDir.mkdirs()
                    }
                    // list() returns null when the directory cannot be read; then the pass reads
                    // nothing and the next one is still posted.
                    statusDir.list()?.let {
                        var latestModified = 0L
                        for (i in it.indices) {
                            val statusFile = File("${statusDir.path}/${it[i]}")
                            val thisModified = statusFile.lastModified()
                            if (!yetToBeModified) {
                                // The stored time becomes the newest file's time and scanning
                                // stops, so a later pass notifies only for a file newer still.
                                if (statusFile.lastModified() > lastModified) {
                                    // Example: stored 1000 and files at 900, 1200, 1500 in listing
                                    // order; 1200 triggers this branch, the stored time becomes
                                    // 1500 and one notification is posted.
                                    this@Observer.setLastModified(it.maxOf { name -> File("${statusDir.path}/$name").lastModified() })
                                    showNewMediaNotification()
                                    break
                                }
                            } else {
                                // The baseline case scans every file; File.lastModified returns 0
                                // for unreadable entries, leaving the maximum unchanged.
                                latestModified = Math.max(thisModified, latestModified)
                            }
                        }
                        // With an empty folder latestModified stays 0, so zero is stored again and
                        // the next pass is still a baseline pass.
                        if (yetToBeModified) {
                            this@Observer.setLastModified(latestModified)
                        }
                    }
                    // The Runnable reposts itself, so the loop runs until onDestroy removes it.
                    handler.postDelayed(this, 5000)
                } else {
                    handler.postDelayed(this, 5000)
                }
            }
        })
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again with a null intent and restarts polling.
        return START_STICKY
    }

    private fun getLastModified() = getLastModified(this)
    private fun setLastModified(value: Long) = setLastModified(this, value)

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

}
