/*
 * Shows a two-column grid of status images, status videos or files from the StatusSaver folder,
 * chosen by the MediaType stored in the fragment's arguments. Taps on each item open, save, share
 * or delete it. After the view exists, onActivityCreated reads the type and checks the storage
 * permission, then either loads the list or leaves onRequestPermissionsResult to load it. All
 * three tap handlers share the counter Application.selectedIndex, so an interstitial ad can show
 * first, with the action then running from the ad's close callback. Image and saved taps go
 * through performAction, while video taps repeat the same action logic inline with a different
 * intent extra and no activity result.
 */
package app.status.saver.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import app.status.saver.Application
import app.status.saver.R
import app.status.saver.gallery.GalleryAdapter
import app.status.saver.model.GalleryItem
import app.status.saver.ui.GalleryFragment.Companion.MediaType
import app.status.saver.util.ItemSpacingDecoration
import app.status.saver.util.OnItemClickListener
import app.status.saver.util.deleteFile
import app.status.saver.util.getImages
import app.status.saver.util.getMediaType
import app.status.saver.util.getVideos
import app.status.saver.util.saveFile
import app.status.saver.util.shareFile
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import java.io.File
import java.util.ArrayList
import kotlinx.android.synthetic.main.fragment_gallery.*

class GalleryFragment : Fragment() {

    // Set from the "TYPE" argument in onActivityCreated; loadItems switches on it, so it must be
    // set before any load runs.
    lateinit var mType: MediaType
    // Assigned only when a load finds at least one item; the video delete path calls refresh on
    // it.
    private lateinit var adapter: GalleryAdapter
    // Created and loaded in onActivityCreated and reloaded after each close, which is why the tap
    // handlers check isLoaded before showing it.
    private lateinit var mInterstitialAd: InterstitialAd

    companion object {
        /**
         * Stores the enum's name under "TYPE"; onActivityCreated turns it back with valueOf, so
         * the key and the constant names must match in both places.
         */
        fun newInstance(type: MediaType): GalleryFragment {
            val bundle = Bundle()
            bundle.putString("TYPE", type.name)
            val fragment = GalleryFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * IMAGE and VIDEO each have their own loader; SAVED reaches loadSavedItems through the
         * else branch of loadItems.
         */
        enum class MediaType {
            IMAGE, VIDEO, SAVED
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gallery, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both !! throw if the fragment was made without newInstance, and valueOf throws on a name
        // that is not a MediaType constant.
        mType = MediaType.valueOf(arguments!!.getString("TYPE")!!)

        rvList.layoutManager = GridLayoutManager(requireActivity(), 2)
        rvList.itemAnimator = DefaultItemAnimator()
        rvList.addItemDecoration(ItemSpacingDecoration(10))
        // When the permission is missing, hasStoragePermission starts the request and returns
        // false, and the empty message set here stays until a grant arrives in
        // onRequestPermissionsResult.
        if (hasStoragePermission()) {
            loadItems()
        } else {
            rvList.visibility = View.GONE
            tvNoData.visibility = View.VISIBLE
        }

        // The interstitial loads asynchronously; until it has loaded, isLoaded is false and taps
        // run their action at once.
        MobileAds.initialize(activity, getString(R.string.admob_app_id))
        mInterstitialAd = InterstitialAd(activity)
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstatial_id))
        mInterstitialAd.loadAd(AdRequest.Builder().build())

    }

    // Returns true at once when the permission is granted; otherwise it starts the system request
    // with code 101, which must match the check in onRequestPermissionsResult, and returns false.
    private fun hasStoragePermission(): Boolean {
        return if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            true
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 101)
            false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 101) {
            // The result array can be empty when the request is interrupted, so its size is
            // checked before index 0; on denial nothing changes and the empty message stays.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadItems()
            }
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun loadItems() {
        // Called on the first load, after a permission grant and after a delete in performAction.
        when (mType) {
            MediaType.IMAGE -> loadImages()
            MediaType.VIDEO -> loadVideos()
            else -> loadSavedItems()
        }
    }

    private fun loadImages() {
        // Both branches set the visibility of both views, so a reload can switch from the grid to
        // the empty message and back.
        val items = getImages(requireActivity())

        if (items.isEmpty()) {
            rvList.visibility = View.GONE
            tvNoData.visibility = View.VISIBLE
        } else {
            val onItemClickListener = object : OnItemClickListener<GalleryItem> {
                override fun onItemClick(action: Int, item: GalleryItem, view: View) {
                    // Every fourth tap shows the interstitial first, if it has loaded
                    if (Application.selectedIndex >= 3) {
                        // If the ad is not ready, the counter stays at 3 and the next tap tries
                        // again; for example, taps one to three raise it 0 to 1, 1 to 2 and 2 to
                        // 3, and the fourth tap shows the ad and resets it.
                        if (mInterstitialAd.isLoaded) {
                            // The listener is replaced on each ad tap so onAdClosed captures this
                            // tap's action, item and view; a new ad is requested before the
                            // delayed action runs.
                            mInterstitialAd.setAdListener(object : AdListener() {
                                override fun onAdClosed() {
                                    super.onAdClosed()
                                    mInterstitialAd.loadAd(AdRequest.Builder().build())
                                    performAction(action, item, view, false)
                                }
                            })
                            mInterstitialAd.show()
                            // Reset right after show rather than on close, so the count restarts
                            // from this tap.
                            Application.selectedIndex = 0
                        } else {
                            performAction(action, item, view, false)
                        }
                    } else {
                        Application.selectedIndex += 1
                        performAction(action, item, view, false)
                    }
                }
            }
            // Status lists pass false as the last flag, while loadSavedItems passes true, matching
            // the saved argument each handler gives performAction.
            adapter = GalleryAdapter(requireActivity(), items, onItemClickListener, false)
            rvList.adapter = adapter
            rvList.visibility = View.VISIBLE
            tvNoData.visibility = View.GONE
        }
    }

    private fun loadVideos() {
        val items = getVideos(requireActivity())

        if (items.isEmpty()) {
            rvList.visibility = View.GONE
            tvNoData.visibility = View.VISIBLE
        } else {
            val onItemClickListener = object : OnItemClickListener<GalleryItem> {
                override fun onItemClick(action: Int, item: GalleryItem, view: View) {
                    // Same counter and ad rules as the image handler, but the actions are written
                    // out here instead of going through performAction.
                    if (Application.selectedIndex >= 3) {
                        if (mInterstitialAd.isLoaded) {
                            mInterstitialAd.setAdListener(object : AdListener() {
                                override fun onAdClosed() {
                                    super.onAdClosed()
                                    mInterstitialAd.loadAd(AdRequest.Builder().build())
                                    // Action codes: 1 opens full screen, 2 saves, 3 shares and 4
                                    // deletes. Any other value does nothing.
                                    if (action == 1) {
                                        val intent = Intent(activity, FullScreenActivity::class.java)
                                        // Sent under "VIDEO" rather than "IMAGE" and without the
                                        // "SAVED" extra that performAction adds.
                                        intent.putExtra("VIDEO", item.toJson())
                                        intent.putExtra("TNAME", ViewCompat.getTransitionName(view))
                                        // The !! throws if the tapped view has no transition name,
                                        // which the shared element animation needs.
                                        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), view, ViewCompat.getTransitionName(view)!!)
                                        // Uses startActivity, not startActivityForResult, so a
                                        // video never reaches onActivityResult.
                                        startActivity(intent, options.toBundle())
                                    }

                                    if (action == 2) {
                                        if (saveFile(requireActivity(), File(item.src)))
                                            Toast.makeText(requireActivity(), getString(R.string.saved_to), Toast.LENGTH_SHORT).show()
                                    }

                                    if (action == 3) shareFile(requireActivity(), File(item.src))

                                    if (action == 4) {
                                        deleteFile(requireActivity(), File(item.src))
                                        // Here the adapter refreshes in place, while performAction
                                        // rebuilds the whole list through loadItems.
                                        adapter.refresh()
                                        Toast.makeText(requireActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            })
                            mInterstitialAd.show()
                            Application.selectedIndex = 0
                        } else {
                            // Ad not loaded: the action runs now and the counter stays at 3.
                            if (action == 1) {
                                val intent = Intent(activity, FullScreenActivity::class.java)
                                intent.putExtra("VIDEO", item.toJson())
                                intent.putExtra("TNAME", ViewCompat.getTransitionName(view))
                                val options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), view, ViewCompat.getTransitionName(view)!!)
                                startActivity(intent, options.toBundle())
                            }
                            if (action == 2) {
                                if (saveFile(requireActivity(), File(item.src)))
                                    Toast.makeText(requireActivity(), getString(R.string.saved_to), Toast.LENGTH_SHORT).show()
                            }
                            if (action == 3) shareFile(requireActivity(), File(item.src))
                            if (action == 4) {
                                deleteFile(requireActivity(), File(item.src))
                                adapter.refresh()
                                Toast.makeText(requireActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT).show()
                            }
                        }

                    } else {
                        // Counter below 3: this tap is counted and its action runs at once.
                        Application.selectedIndex += 1
                        if (action == 1) {
                            val intent = Intent(activity, FullScreenActivity::class.java)
                            intent.putExtra("VIDEO", item.toJson())
                            intent.putExtra("TNAME", ViewCompat.getTransitionName(view))
                            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), view, ViewCompat.getTransitionName(view)!!)
                            startActivity(intent, options.toBundle())
                        }
                        if (action == 2) {
                            if (saveFile(requireActivity(), File(item.src)))
                                Toast.makeText(requireActivity(), getString(R.string.saved_to), Toast.LENGTH_SHORT).show()
                        }
                        if (action == 3) shareFile(requireActivity(), File(item.src))
                        if (action == 4) {
                            deleteFile(requireActivity(), File(item.src))
                            adapter.refresh()
                            Toast.makeText(requireActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            adapter = GalleryAdapter(requireActivity(), items, onItemClickListener, false)
            rvList.adapter = adapter
            rvList.visibility = View.VISIBLE
            tvNoData.visibility = View.GONE
        }
    }

    private fun loadSavedItems() {
        // The folder sits at the root of external storage and is read again on every call, so the
        // list reflects the files present at that moment.
        val path = Environment.getExternalStorageDirectory().toString() + "/StatusSaver"
        val directory = File(path)
        if (!directory.exists())
            // If mkdirs fails, listFiles returns null, and the ?. below leaves the list empty, so
            // the empty message shows.
            directory.mkdirs()
        val files = directory.listFiles()
        val savedItems = ArrayList<GalleryItem>()
        files?.forEach {
            // Each entry that listFiles returns becomes a GalleryItem whose type comes from
            // getMediaType.
            savedItems.add(GalleryItem(it.path, getMediaType(File(it.path))))
        }
        if (savedItems.isEmpty()) {
            rvList.visibility = View.GONE
            tvNoData.visibility = View.VISIBLE
        } else {
            val onItemClickListener = object : OnItemClickListener<GalleryItem> {
                override fun onItemClick(action: Int, item: GalleryItem, view: View) {
                    if (Application.selectedIndex >= 3) {
                        if (mInterstitialAd.isLoaded) {
                            mInterstitialAd.setAdListener(object : AdListener() {
                                override fun onAdClosed() {
                                    super.onAdClosed()
                                    mInterstitialAd.loadAd(AdRequest.Builder().build())
                                    performAction(action, item, view, true)
                                }
                            })
                            mInterstitialAd.show()
                            Application.selectedIndex = 0
                        } else {
                            performAction(action, item, view, true)
                        }
                    } else {
                        Application.selectedIndex += 1
                        performAction(action, item, view, true)
                    }
                }
            }
            adapter = GalleryAdapter(requireActivity(), savedItems, onItemClickListener, true)
            rvList.adapter = adapter
            rvList.visibility = View.VISIBLE
            tvNoData.visibility = View.GONE
        }
    }

    // Runs one of the four action codes on the item; saved only affects the open action, where it
    // travels as the "SAVED" extra.
    private fun performAction(action: Int, item: GalleryItem, view: View, saved: Boolean) {
        if (action == 1) {
            val intent = Intent(activity, FullScreenActivity::class.java)
            intent.putExtra("IMAGE", item.toJson())
            intent.putExtra("TNAME", ViewCompat.getTransitionName(view))
            intent.putExtra("SAVED", saved)
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), view, ViewCompat.getTransitionName(view)!!)
            // Request code 1 pairs with onActivityResult, which reloads the saved folder when
            // FullScreenActivity finishes with RESULT_OK.
            startActivityForResult(intent, 1, options.toBundle())
        }
        if (action == 2) {
            // The toast shows only when saveFile returns true, so a failed save gives no message.
            if (saveFile(requireActivity(), File(item.src)))
                Toast.makeText(requireActivity(), getString(R.string.saved_to), Toast.LENGTH_SHORT).show()
        }
        if (action == 3) shareFile(requireActivity(), File(item.src))
        if (action == 4) {
            deleteFile(requireActivity(), File(item.src))
            // A delete rebuilds the list of the type this fragment shows.
            loadItems()
            Toast.makeText(requireActivity(), getString(R.string.deleted), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or result leaves the current grid untouched; a match rebuilds it
        // from the StatusSaver folder through loadSavedItems.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) loadSavedItems()
    }


}
