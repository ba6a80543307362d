/*
 * Shows a list of GalleryItem as grid cells sized to a third of the screen height and half its
 * width. Every tap is sent to one OnItemClickListener, along with an action code, the item and the
 * thumbnail view. Video items get a thumbnail bitmap built while the row is bound, and other items
 * load through Coil with a placeholder. isSavedView switches a cell between the download and share
 * buttons and the delete button. Each bind plays an entry animation chosen by comparing its
 * position with lastPosition.
 */
package app.status.saver.gallery

import android.app.Activity
import android.content.Context
import android.media.ThumbnailUtils
import android.net.Uri
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.status.saver.R
import app.status.saver.model.GalleryItem
import app.status.saver.ui.GalleryFragment
import app.status.saver.util.OnItemClickListener
import app.status.saver.util.getMediaType

import androidx.core.view.ViewCompat

import coil.Coil
import coil.ImageLoader
import coil.request.LoadRequestBuilder

import java.io.File

class GalleryAdapter(
    private val context: Context,
    val items: List<GalleryItem>,
    val clickListener: OnItemClickListener<GalleryItem>,
    private val isSavedView: Boolean
) : RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {

    /**
     * Position of the most recently bound row; starting at -1 makes the first bind count as moving
     * down the list.
     */
    private var lastPosition = -1

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_gallery, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The context is cast to Activity to read screen metrics, so the adapter needs an Activity
        // and not an application context.
        val displaymetrics = DisplayMetrics()
        (context as Activity).windowManager
            .defaultDisplay.getMetrics(displaymetrics)
        // For example, a 1920 by 1080 portrait display gives cells 640 high and 540 wide.
        val height = displaymetrics.heightPixels / 3
        val width = displaymetrics.widthPixels / 2
        holder.itemView.layoutParams.height = height
        holder.itemView.layoutParams.width = width

        val tvNew = holder.itemView.findViewById<TextView>(R.id.tvNew)
        tvNew.visibility = View.GONE

        // Action codes passed to the listener: 1 open, 2 download, 3 share, 4 delete
        holder.itemView.setOnClickListener {
            val ivThumb = holder.itemView.findViewById<ImageView>(R.id.ivThumb)
            // The listeners capture the position from this bind. Tapping the cell or the
            // full-screen icon both send action 1.
            clickListener.onItemClick(1, items[position], ivThumb)
        }
        holder.itemView.findViewById<ImageView>(R.id.ivFullScreen)
            .setOnClickListener {
                val ivThumb = holder.itemView.findViewById<ImageView>(R.id.ivThumb)
                clickListener.onItemClick(1, items[position], ivThumb)
            }
        holder.itemView.findViewById<ImageView>(R.id.ivDownload)
            .setOnClickListener {
                val ivThumb = holder.itemView.findViewById<ImageView>(R.id.ivThumb)
                clickListener.onItemClick(2, items[position], ivThumb)
            }
        holder.itemView.findViewById<ImageView>(R.id.ivShare)
            .setOnClickListener {
                val ivThumb = holder.itemView.findViewById<ImageView>(R.id.ivThumb)
                clickListener.onItemClick(3, items[position], ivThumb)
            }
        holder.itemView.findViewById<ImageView>(R.id.ivDelete)
            .setOnClickListener {
                val ivThumb = holder.itemView.findViewById<ImageView>(R.id.ivThumb)
                clickListener.onItemClick(4, items[position], ivThumb)
            }


        // Both branches set all three buttons, so a recycled holder never keeps the other mode's
        // visibility.
        if (isSavedView) {
            holder.itemView.findViewById<ImageView>(R.id.ivDownload).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.ivShare).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.ivDelete).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.ivDownload).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.ivShare).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.ivDelete).visibility = View.GONE
        }

        // The type comes only from the file extension, so anything other than jpg, png or gif is
        // treated as video.
        if (getMediaType(File(items[position].src)) == GalleryFragment.Companion.MediaType.VIDEO) {
            val videoUri: Uri = Uri.parse("file://" + items[position].src)
            // The thumbnail is decoded synchronously during the bind, and a null result leaves the
            // image view empty.
            val thumbnail = ThumbnailUtils.createVideoThumbnail(videoUri.path, MediaStore.Video.Thumbnails.MINI_KIND)
            holder.itemView.findViewById<ImageView>(R.id.ivThumb).setImageBitmap(thumbnail)
            holder.itemView.findViewById<ImageView>(R.id.ivPlay).visibility = View.VISIBLE
        } else {
            val ivThumb = holder.itemView.findViewById<ImageView>(R.id.ivThumb)
            val file = File(items[position].src)
            val imageLoader: ImageLoader = Coil.loader()
            val request = LoadRequestBuilder(ivThumb.context, imageLoader.defaults)
            request.data(file)
            request.target(ivThumb)
            request.placeholder(R.drawable.ic_image_black_24dp)
            imageLoader.load(request.build())
            // Hides the play icon that a recycled holder may still show from an earlier video.
            holder.itemView.findViewById<ImageView>(R.id.ivPlay).visibility = View.GONE
        }

        // The file path is the transition name, so a shared-element transition can match this
        // thumbnail to a view that uses the same path.
        ViewCompat.setTransitionName(holder.itemView.findViewById<ImageView>(R.id.ivThumb), items[position].src)
        val anim = AnimationUtils.loadAnimation(
            context,
            if (position > lastPosition) R.anim.up_from_bottom
            else R.anim.down_from_top
        )
        holder.itemView.startAnimation(anim)
        lastPosition = position
    }


    /**
     * Rebinds every row, so a change to the items list shows up only after this is called.
     */
    fun refresh() = notifyDataSetChanged()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
