package app.status.saver

import c.n.b_2

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers

import io.fabric.sdk.android.Fabric

/**
 * Registers Crashlytics and Answers once per process start; logEvent relies on Answers being set
 * up here.
 */
class Application : b_2() {

    override fun onCreate() {
        super.onCreate()
        initAnalytics()
    }

    private fun initAnalytics() {
        Fabric.with(this, Crashlytics(), Answers())
    }

    companion object {
        var selectedIndex: Int = 0
    }

}
