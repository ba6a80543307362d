/*
 * Starts analytics when the application object is created, and holds a process-wide selectedIndex
 * that begins at zero.
 */
package app.status.saver

import androidx.multidex.MultiDexApplication

import app.status.saver.util.Analytics

class Application : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        initAnalytics()
    }

    private fun initAnalytics() {
        Analytics.initialize(this)
    }

    companion object {
        var selectedIndex: Int = 0
    }

}
