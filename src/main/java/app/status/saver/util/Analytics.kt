/*
 * Holds the single start-up step for crash reports and events, which logEvent needs to have run
 * first.
 */
package app.status.saver.util

import android.content.Context

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers

import io.fabric.sdk.android.Fabric

/**
 * Sets up the Crashlytics and Answers kits that logEvent relies on. Fabric keeps the first set-up
 * of the process, so a second call makes no second one.
 */
object Analytics {
    fun initialize(context: Context) {
        Fabric.with(context, Crashlytics(), Answers())
    }
}
