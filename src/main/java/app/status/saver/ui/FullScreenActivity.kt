/*
 * Shows one gallery item full screen, as an image loaded with Coil or a video played in a video
 * view, and offers save or share from the toolbar menu. The item arrives as JSON in the IMAGE or
 * VIDEO extra, and the SAVED extra turns the save action into delete. When an interstitial ad is
 * loaded, menu actions wait until it closes and then reload it; otherwise they run at once.
 */
package app.status.saver.ui

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.MediaController
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.status.saver.Application
import app.status.saver.R
import app.status.saver.model.GalleryItem
import app.status.saver.util.deleteFile
import app.status.saver.util.getMediaType
import app.status.saver.util.logEvent
import app.status.saver.util.saveFile
import app.status.saver.util.shareFile

import androidx.core.view.ViewCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import coil.Coil
import coil.request.LoadRequestBuilder

import kotlinx.android.synthetic.main.activity_full_screen.*

import java.io.File

class FullScreenActivity : AppCompatActivity() {

    /**
     * Null when neither extra holds JSON; onOptionsItemSelected then ignores menu taps.
     */
    private var galleryItem: GalleryItem? = null
    /**
     * Read from the SAVED extra; it picks the delete icon for the first menu item and makes
     * menu_save delete instead of save.
     */
    private var isSaved: Boolean = false
    /**
     * Created in onCreate, before any menu tap can reach it.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen)

        setSupportActionBar(toolbar)

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        galleryItem = GalleryItem.fromJson(intent?.getStringExtra("IMAGE"))

        if(galleryItem == null){
            // A missing IMAGE extra makes fromJson return null, so the VIDEO extra is tried next.
            galleryItem = GalleryItem.fromJson(intent?.getStringExtra("VIDEO"))
        }


        // The title is the last path segment, e.g. /a/b/clip.mp4 gives clip.mp4.
        supportActionBar?.title = File(galleryItem?.src).name

        // transition name from the intent
        ViewCompat.setTransitionName(ivImage, intent.getStringExtra("TNAME"))

        // The type is derived from the file itself via getMediaType, not from the stored type
        // field.
        if (getMediaType(File(galleryItem?.src)) == GalleryFragment.Companion.MediaType.IMAGE) {
            // load the image file into ivImage
            val imageLoader = Coil.loader()
            val request = LoadRequestBuilder(ivImage.context, imageLoader.defaults)
            request.data(File(galleryItem?.src))
            request.target(ivImage)
            imageLoader.load(request.build())
        } else {
            ivImage.visibility = View.GONE
            vb.visibility = View.VISIBLE
            vb.setVideoURI(Uri.parse("file://${galleryItem?.src}"))
            vb.setOnPreparedListener {
                val mediacontroller = MediaController(this@FullScreenActivity)
                vb.setMediaController(mediacontroller)
                mediacontroller.setAnchorView(vb)
                vb.start()
            }
        }

        // Set here so onCreateOptionsMenu, which reads it, sees the right value.
        isSaved = intent.getBooleanExtra("SAVED", false)

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        // If the banner fails to load it is hidden, but INVISIBLE still keeps its layout space.
        adView.adListener = object: AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                adView.visibility = View.INVISIBLE
            }
        }

        // The interstitial starts loading now, so it may already be ready by the first menu tap.
        MobileAds.initialize(this, getString(R.string.admob_app_id))
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.admob_interstatial_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_full_screen, menu)
        // Only the icon of the first item changes; its id and handler stay the same.
        if(isSaved){
            menu?.getItem(0)?.setIcon(R.drawable.ic_delete_white_24dp)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        adView.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // With no item there is nothing to save or share, but the tap is still reported as
        // handled.
        if(galleryItem == null){
            return true
        }

        when(item?.itemId){

            R.id.menu_save -> {
                // The listener is replaced on every tap, so the action that runs on close is the
                // one last chosen.
                if (mInterstitialAd.isLoaded) {
                    mInterstitialAd.adListener = object : AdListener() {
                        override fun onAdClosed() {
                            super.onAdClosed()
                            // Code to be executed when when the interstitial ad is closed.
                            mInterstitialAd.loadAd(AdRequest.Builder().build())
                            // Save shows a toast only when saveFile reports success.
                            if(!isSaved) {
                                if (saveFile(this@FullScreenActivity, File(galleryItem?.src)))
                                    Toast.makeText(this@FullScreenActivity, getString(R.string.saved_to), Toast.LENGTH_SHORT).show()
                            }else{
                                deleteFile(this@FullScreenActivity,  File(galleryItem?.src))
                                Toast.makeText(this@FullScreenActivity, getString(R.string.deleted), Toast.LENGTH_SHORT).show()
                                // RESULT_OK tells the caller the file was deleted before the
                                // activity closes.
                                setResult(RESULT_OK)
                                onBackPressed()
                            }
                        }
                    }
                    mInterstitialAd.show()
                    // Set to 0 whenever an interstitial is shown, for save and share alike.
                    Application.selectedIndex = 0
                } else {
                    if(!isSaved) {
                        if (saveFile(this, File(galleryItem?.src)))
                            Toast.makeText(this, getString(R.string.saved_to), Toast.LENGTH_SHORT).show()
                    }else{
                        deleteFile(this,  File(galleryItem?.src))
                        Toast.makeText(this, getString(R.string.deleted), Toast.LENGTH_SHORT).show()
                        setResult(RESULT_OK)
                        onBackPressed()
                    }
                }
            }

            R.id.menu_share -> {
                if (mInterstitialAd.isLoaded) {
                    mInterstitialAd.adListener = object : AdListener() {
                        override fun onAdClosed() {
                            super.onAdClosed()
                            // Code to be executed when when the interstitial ad is closed.
                            mInterstitialAd.loadAd(AdRequest.Builder().build())
                            shareFile(this@FullScreenActivity, File(galleryItem?.src))
                        }
                    }
                    mInterstitialAd.show()
                    Application.selectedIndex = 0
                } else {
                    shareFile(this, File(galleryItem?.src))
                }
            }

        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Logs the screen name each time the activity resumes.
        logEvent("FullScreenActivity")
    }
}
