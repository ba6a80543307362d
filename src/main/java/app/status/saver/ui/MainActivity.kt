/*
 * Shows one of three gallery tabs (image, video or saved) in a single container by replacing the
 * fragment that TabFragmentFactory builds for the chosen media type. The bottom navigation selects
 * the image and video tabs and opens the settings and more dialogs, while the floating button
 * opens the saved tab. The currentTab field, shared by all three load methods, stops the same
 * tab's fragment from being rebuilt. onCreate applies night mode, loads the image tab, may start
 * the Observer service and loads a banner ad.
 */
package app.status.saver.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.material.bottomnavigation.BottomNavigationView
import app.status.saver.R
import app.status.saver.service.Observer
import app.status.saver.ui.GalleryFragment.Companion.MediaType
import app.status.saver.util.Analytics
import app.status.saver.util.isNightMode
import app.status.saver.util.isNotificationEnabled
import app.status.saver.util.logEvent
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    // Null until onCreate calls loadImage; each load method checks it before committing a fragment
    // transaction.
    private var currentTab: MediaType? = null


    private val navListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        // Returning true highlights the tapped item, while the dialog items return false so the
        // previous tab stays highlighted underneath the dialog.
        override fun onNavigationItemSelected(item: MenuItem): Boolean {

            when (item.itemId) {
                R.id.bottom_nav_image -> {
                    loadImage()
                    // Resetting the tint to gray marks the floating button as not the active tab;
                    // onClick sets it back to the primary color.
                    fabSaved.supportImageTintList =
                        ColorStateList.valueOf(resources.getColor(R.color.colorGray))
                    return true
                }
                R.id.bottom_nav_video -> {
                    loadVideo()
                    fabSaved.supportImageTintList =
                        ColorStateList.valueOf(resources.getColor(R.color.colorGray))
                    return true
                }
                R.id.bottom_nav_settings -> {
                    SettingsDialog.newInstance().apply {
                        show(supportFragmentManager, tag)
                    }
                    return false
                }
                R.id.bottom_nav_more -> {
                    MoreDialog.newInstance().apply {
                        show(supportFragmentManager, tag)
                    }
                    return false
                }
            }
            return false
        }

    }

    private fun loadImage() {
        logEvent("loadImage")

        // The event is logged and the title is set before the early return, so choosing the
        // current tab again still runs both but leaves the fragment alone.
        supportActionBar?.title = getString(R.string.image)

        if (currentTab == MediaType.IMAGE) return
        currentTab = MediaType.IMAGE

        val fragment = TabFragmentFactory.create(MediaType.IMAGE)
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    private fun loadSaved() {
        logEvent("loadSaved")

        supportActionBar?.title = getString(R.string.saved)

        if (currentTab == MediaType.SAVED) return
        currentTab = MediaType.SAVED

        val fragment = TabFragmentFactory.create(MediaType.SAVED)
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    private fun loadVideo() {
        logEvent("loadVideo")

        supportActionBar?.title = getString(R.string.video)

        if (currentTab == MediaType.VIDEO) return
        currentTab = MediaType.VIDEO

        val fragment = TabFragmentFactory.create(MediaType.VIDEO)
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    // Set by the first back press and cleared two seconds later; only a press while it is true
    // exits.
    private var backPressedOnce = false
    override fun onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed()
        } else {
            backPressedOnce = true
            Toast.makeText(
                this,
                "Please click BACK again to exit",
                Toast.LENGTH_SHORT
            ).show()

            // The delayed reset lets a later press show the toast again instead of closing the
            // activity.
            Handler().postDelayed({ backPressedOnce = false }, 2000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Night mode is chosen before setContentView, so the layout inflates with the matching
        // theme.
        if (isNightMode(this))
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        setContentView(R.layout.activity_main)

        setSupportActionBar(toolbar)

        bottomNav.setOnNavigationItemSelectedListener(navListener)

        Analytics.initialize(this)

        loadImage()

        try {
            // The service is started only when no Observer instance exists and notifications are
            // enabled, which avoids a duplicate start.
            if (Observer.getInstance() == null && isNotificationEnabled(this)) {
                val intent = Intent(this, Observer::class.java)
                startService(intent)
            }

        } catch (e: Exception) {
            // If the check or start throws, API 26 and later retry with startForegroundService;
            // older versions only log the exception message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(this, Observer::class.java)
                startForegroundService(intent)
                Log.d("Settings", "Service Started")
            } else {
                logEvent(e.message.toString())
            }
        }

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        // When an ad fails to load, the view is set to GONE so the empty banner takes no space in
        // the layout.
        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                adView.visibility = View.GONE
            }
        }

        //Floating Action Button
        fabSaved.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                loadSaved()
                // Setting selectedItemId to 0 changes the navigation's selection when the saved
                // tab opens.
                bottomNav.selectedItemId = 0
                fabSaved.supportImageTintList =
                    ColorStateList.valueOf(resources.getColor(R.color.colorPrimary))
            }
        })

    }

    override fun onDestroy() {
        // The ad view is destroyed before super.onDestroy(), while the view still exists.
        adView.destroy()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, including the first one after onCreate.
        logEvent("MainActivity")
    }
}
