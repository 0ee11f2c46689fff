/*
 * Binds MediaItem entries to RecyclerView cells sized from the screen and loads each thumbnail
 * through the given Glide requests. Taps go to the ClickListener with an action code, the item and
 * its thumbnail view. ownStatus decides which action buttons show, and videos get a play overlay.
 * Each bind plays an animation whose direction comes from comparing its position with the previous
 * one.
 */
package ssa.prime.status.gallery

import android.app.Activity
import android.content.Context
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import app.prime.status.ui.GalleryFragment.Companion.MediaType
import ssa.prime.status.R
import ssa.prime.status.storage.ClickListener
import ssa.prime.status.storage.FileUtils
import ssa.prime.status.storage.GlideRequests
import ssa.prime.status.model.MediaItem
import java.io.File

/**
 * The context must be an Activity, because bindView casts it to read display metrics and the cast
 * throws ClassCastException for any other context.
 */
class GalleryAdapter(
        private val context: Context,
        val items: List<MediaItem>,
        val clickListener: ClickListener<MediaItem>,
        private val ownStatus: Boolean,
        private val imageLoader: GlideRequests) : RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {

    /**
     * Starts at -1, so the first bind, at position 0 or above, counts as moving down and uses
     * up_from_bottom.
     */
    private var lastPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bindView(holder, position)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun createHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_gallery, parent, false)
        return ViewHolder(view)
    }

    fun bindView(holder: ViewHolder, position: Int) {

        val displaymetrics = DisplayMetrics()
        val activity = context as Activity
        activity.windowManager.defaultDisplay.getMetrics(displaymetrics)
        val screenHeight = displaymetrics.heightPixels
        val screenWidth = displaymetrics.widthPixels
        // Integer division of the full display size: on a 1080x1920 screen each cell is 1080/2 =
        // 540 wide and 1920/3 = 640 high.
        val iHeight = screenHeight / 3
        val iWidth = screenWidth / 2
        holder.itemView.layoutParams.height = iHeight
        holder.itemView.layoutParams.width = iWidth
        // The tvNew label is hidden on every row in this adapter.
        holder.itemView.findViewById<TextView>(R.id.tvNew).visibility = View.GONE

        // centerCrop fills the fixed cell size set above, and the placeholder shows until the file
        // loads.
        imageLoader.load(items[position].source)
                .centerCrop()
                .placeholder(R.drawable.ic_image_black_24dp)
                .into(holder.itemView.findViewById<ImageView>(R.id.ivThumb))


        // action codes: 1 open, 2 download, 3 share, 4 delete
        holder.itemView.setOnClickListener { view ->
            clickListener.onItemClick(1,
                    items[position],
                    holder.itemView.findViewById<ImageView>(R.id.ivThumb))
        }


        // Tapping the full-screen icon sends the same open code as tapping the row. Every listener
        // captures the position of this bind and is replaced when the holder is bound again.
        holder.itemView.findViewById<View>(R.id.ivFullScreen)
                .setOnClickListener { view ->


                    clickListener.onItemClick(1,
                            items[position],
                            holder.itemView.findViewById<ImageView>(R.id.ivThumb))
                }

        holder.itemView.findViewById<View>(R.id.ivDownload)
                .setOnClickListener { view ->
                    clickListener.onItemClick(2,
                            items[position],
                            holder.itemView.findViewById<ImageView>(R.id.ivThumb))
                }

        holder.itemView.findViewById<View>(R.id.ivShare)
                .setOnClickListener {
                    clickListener.onItemClick(3,
                            items[position],
                            holder.itemView.findViewById<ImageView>(R.id.ivThumb))
                }

        holder.itemView.findViewById<View>(R.id.ivDelete)
                .setOnClickListener {
                    clickListener.onItemClick(4,
                            items[position],
                            holder.itemView.findViewById<ImageView>(R.id.ivThumb))
                }


        // Both branches set all three buttons because a recycled holder may still show the other
        // mode. Own items offer only delete, and other items offer download and share.
        if (ownStatus) {
            holder.itemView.findViewById<View>(R.id.ivDownload).visibility = View.GONE
            holder.itemView.findViewById<View>(R.id.ivShare).visibility = View.GONE
            holder.itemView.findViewById<View>(R.id.ivDelete).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.ivDownload).visibility = View.VISIBLE
            holder.itemView.findViewById<View>(R.id.ivShare).visibility = View.VISIBLE
            holder.itemView.findViewById<View>(R.id.ivDelete).visibility = View.GONE
        }

        // The else branch hides the play overlay again for a recycled holder that last showed a
        // video.
        if (FileUtils.getMediaType(File(items[position].source)) === MediaType.VIDEO) {
            holder.itemView.findViewById<View>(R.id.ivPlay).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.ivPlay).visibility = View.GONE
        }

        // The source path names the thumbnail for shared-element transitions, so it matches a
        // destination view given the same name.
        ViewCompat.setTransitionName(holder.itemView.findViewById<ImageView>(R.id.ivThumb), items[position].source)

        // Binding 5 after 4 means scrolling down, so up_from_bottom is used; binding 3 after 4
        // means scrolling back, so down_from_top is used.
        val animation = AnimationUtils.loadAnimation(context,
                if (position > lastPosition)
                    R.anim.up_from_bottom
                else
                    R.anim.down_from_top)
        holder.itemView.startAnimation(animation)
        lastPosition = position
    }

    /**
     * Holds no view references, so bindView looks up each child with findViewById on every bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
