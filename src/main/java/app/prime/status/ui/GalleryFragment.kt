/*
 * Shows a two-column grid of status media: images, videos, or the contents of the saved folder,
 * chosen by the type name that newInstance stores in the fragment arguments. onActivityCreated
 * reads the type back, sets up the grid and checks storage permissions. If they are granted, the
 * grid loads at once; otherwise loading waits for onRequestPermissionsResult. Each loader builds a
 * MediaItem list, switches between the grid and the empty-text view, and attaches a listener whose
 * position value picks an action: 1 opens full screen, 2 saves, 3 shares, 4 deletes. Opening a
 * saved item uses request code 1, so a RESULT_OK return reloads the saved folder.
 */
package app.prime.status.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import kotlinx.android.synthetic.main.fragment_gallery.*
import ssa.prime.status.R
import ssa.prime.status.storage.ClickListener
import ssa.prime.status.storage.FileUtils
import ssa.prime.status.storage.GlideApp
import ssa.prime.status.utils.GridSpacingDecoration
import ssa.prime.status.gallery.GalleryAdapter
import ssa.prime.status.model.MediaItem
import java.io.File

class GalleryFragment : Fragment() {

    /**
     * Assigned only in onActivityCreated, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mType: MediaType
    /**
     * Holds whichever adapter the last successful load built. It stays unassigned if every load so
     * far found an empty list.
     */
    private lateinit var adapter: GalleryAdapter


    companion object {
        enum class MediaType {
            IMAGE,
            VIDEO,
            SAVED
        }

        /**
         * Stores the enum name under "TYPE". onActivityCreated turns it back into the enum with
         * valueOf, so the two keys must stay identical.
         */
        fun newInstance(type: MediaType): GalleryFragment {
            val args = Bundle().apply {
                putString("TYPE", type.name)
            }
            return GalleryFragment().apply {
                arguments = args
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_gallery, container, false)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Fails if the fragment was created without arguments. valueOf throws
        // IllegalArgumentException for a name that matches no MediaType.
        mType = MediaType.valueOf(arguments!!.getString("TYPE"))
        // Two columns per row.
        rvList.layoutManager = GridLayoutManager(activity!!, 2)
        rvList.itemAnimator = DefaultItemAnimator()
        rvList.addItemDecoration(GridSpacingDecoration(10))
        if (hasStoragePermission()) {
            loadByType()
        } else {
            // The empty-text view stays visible until a grant arrives and
            // onRequestPermissionsResult calls loadByType.
            rvList.visibility = View.GONE
            tvNoData.visibility = View.VISIBLE
        }
    }

    private fun loadByType() {
        // SAVED and any other value fall into the else branch and read the saved folder.
        when (mType) {
            MediaType.IMAGE -> {
                loadImages()
            }
            MediaType.VIDEO -> {
                loadVideos()
            }
            else -> {
                loadStatusFiles()
            }
        }
    }

    /**
     * Returns true only when both read and write are granted. Otherwise it starts an asynchronous
     * request with code 101 and returns false, so the caller must not load yet.
     */
    private fun hasStoragePermission(): Boolean {
        val hasWrite = ContextCompat.checkSelfPermission(
            activity!!,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val hasRead = ContextCompat.checkSelfPermission(
            activity!!,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        if (hasWrite == PackageManager.PERMISSION_GRANTED && hasRead == PackageManager.PERMISSION_GRANTED) {
            return true
        } else {
            requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                101
            )
            return false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked. It belongs to READ_EXTERNAL_STORAGE, the first entry
        // in the requested array, so a read grant alone triggers the load.
        if (requestCode == 101 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadByType()
        }
    }

    private fun loadStatusFiles() {
        // The saved folder sits directly under the external storage root, e.g. <root>/StatusSaver.
        val targetPath = Environment.getExternalStorageDirectory().toString()+
                "/StatusSaver"
        val targetDir = File(targetPath)

        // check that folder or dir exists
        if (!targetDir.exists()) {
            // The folder is created on first visit, so a fresh install lists an empty folder and
            // shows the empty-text view.
            targetDir.mkdirs()
        }

        val files = targetDir.listFiles()
        val mediaFiles = ArrayList<MediaItem>()

        files.forEach {
            // Every entry in the folder is added without filtering; FileUtils.getMediaType decides
            // each item's kind from the file.
            mediaFiles.add(MediaItem(it.path, FileUtils.getMediaType(File(it.path))))
        }

        if (mediaFiles.isEmpty()) {
            rvList.visibility = View.GONE
            tvNoData.visibility = View.VISIBLE
        } else {
            val clickListener = object : ClickListener<MediaItem> {
                override fun onItemClick(position: Int, item: MediaItem, view: View) {
                    // The listener receives an action code here, not a row index. Values other
                    // than 1 to 4 do nothing.
                    if (position == 1) {
                        val intent = Intent(activity, FullScreenActivity::class.java)
                        intent.putExtra("IMAGE", item.toJson())
                        intent.putExtra("TNAME", ViewCompat.getTransitionName(view))
                        // Marks the item as coming from the saved folder. It is started for a
                        // result with code 1, which onActivityResult uses to reload this list.
                        intent.putExtra("SAVED", true)
                        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, view, ViewCompat.getTransitionName(view))
                        startActivityForResult(intent, 1, options.toBundle())
                    }
                    if (position == 2) {
                        FileUtils.saveFile(activity!!, File(item.source))
                        Toast.makeText(activity!!, getString(R.string.saved_to), Toast.LENGTH_SHORT).show()
                    }
                    if (position == 3) {
                        FileUtils.shareFile(activity!!, File(item.source))
                    }
                    if (position == 4) {
                        FileUtils.deleteFile(activity!!, File(item.source))
                        // Rereads the folder and builds a new adapter, so the deleted file drops
                        // out of the grid. An emptied folder switches to the empty-text view.
                        loadStatusFiles()
                        Toast.makeText(activity!!, getString(R.string.deleted), Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // The fourth argument is true only in this saved-folder listing; the image and video
            // listings pass false.
            adapter = GalleryAdapter(
                activity!!,
                mediaFiles,
                clickListener,
                true,
                GlideApp.with(activity)
            )
            rvList.adapter = adapter
            rvList.visibility = View.VISIBLE
            tvNoData.visibility = View.GONE
        }
    }

    private fun loadImages() {
        // The list comes entirely from FileUtils.getImageStatuses; an empty result shows the
        // empty-text view instead of the grid.
        val images = FileUtils.getImageStatuses(activity!!)
        if (images.isEmpty()) {
            rvList.visibility = View.GONE
            tvNoData.visibility = View.VISIBLE
        } else {
            val clickListener = object : ClickListener<MediaItem> {
                override fun onItemClick(position: Int, item: MediaItem, view: View) {
                    if (position == 1) {
                        val intent = Intent(activity, FullScreenActivity::class.java)
                        intent.putExtra("IMAGE", item.toJson())
                        intent.putExtra("TNAME", ViewCompat.getTransitionName(view))
                        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, view, ViewCompat.getTransitionName(view))
                        // Started without a result, so returning from full screen does not reload
                        // this listing.
                        startActivity(intent, options.toBundle())
                    }
                    if (position == 2) {
                        FileUtils.saveFile(activity!!, File(item.source))
                        Toast.makeText(activity!!, getString(R.string.saved_to), Toast.LENGTH_SHORT).show()
                    }
                    if (position == 3) {
                        FileUtils.shareFile(activity!!, File(item.source))
                    }
                    if (position == 4) {
                        FileUtils.deleteFile(activity!!, File(item.source))
                        // Asks the adapter to rebind its rows from the list it was built with; no
                        // new list is loaded here.
                        adapter.notifyDataSetChanged()
                        Toast.makeText(activity!!, getString(R.string.deleted), Toast.LENGTH_SHORT).show()
                    }
                }
            }

            adapter = GalleryAdapter(
                activity!!,
                images,
                clickListener,
                false,
                GlideApp.with(activity)
            )
            rvList.adapter = adapter
            rvList.visibility = View.VISIBLE
            tvNoData.visibility = View.GONE
        }
    }

    private fun loadVideos() {
        // Same flow as loadImages, but the items come from FileUtils.getVideoStatuses.
        val videos = FileUtils.getVideoStatuses(activity!!)
        if (videos.isEmpty()) {
            rvList.visibility = View.GONE
            tvNoData.visibility = View.VISIBLE
        } else {
            val clickListener = object : ClickListener<MediaItem> {
                override fun onItemClick(position: Int, item: MediaItem, view: View) {
                    if (position == 1) {
                        val intent = Intent(activity, FullScreenActivity::class.java)
                        // The item goes under the "VIDEO" key rather than "IMAGE", which is the
                        // only difference from the image listing's full-screen intent.
                        intent.putExtra("VIDEO", item.toJson())
                        intent.putExtra("TNAME", ViewCompat.getTransitionName(view))
                        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!, view, ViewCompat.getTransitionName(view))
                        startActivity(intent, options.toBundle())
                    }
                    if (position == 2) {
                        FileUtils.saveFile(activity!!, File(item.source))
                        Toast.makeText(activity!!, getString(R.string.saved_to), Toast.LENGTH_SHORT).show()
                    }
                    if (position == 3) {
                        FileUtils.shareFile(activity!!, File(item.source))
                    }
                    if (position == 4) {
                        FileUtils.deleteFile(activity!!, File(item.source))
                        // As in the image listing, the adapter rebinds from its existing list
                        // rather than rereading storage.
                        adapter.notifyDataSetChanged()
                        Toast.makeText(activity!!, getString(R.string.deleted), Toast.LENGTH_SHORT).show()
                    }
                }
            }

            adapter = GalleryAdapter(
                activity!!,
                videos,
                clickListener,
                false,
                GlideApp.with(activity)
            )
            rvList.adapter = adapter
            rvList.visibility = View.VISIBLE
            tvNoData.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1, sent when opening a saved item, with RESULT_OK reloads the saved
        // folder. A cancelled return leaves the grid as it was.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            loadStatusFiles()
        }
    }

    /**
     * Only delegates to the superclass; no view state is released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
