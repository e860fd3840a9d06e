/*
 * Shows the list of offline downloads and lets the user play, retry or delete them. Each time the
 * ViewModel's allDownloads LiveData emits, the fragment shows a progress bar, then after one
 * second hides it, toggles the empty-state layout and passes the rows to the adapter together with
 * a fresh snapshot of the DownloadManager index from getData. Item callbacks and the delete-all
 * menu send commands to OfflineService and update the ViewModel. A DownloadChangedListener is
 * added to the DownloadManager in onStart and removed in onStop.
 */
package com.calretra.ui.downloads

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calretra.Adapters.DownloadsAdapter
import com.calretra.Models.ItemDataDownload
import com.calretra.PlayerOffline
import com.calretra.R
import com.calretra.services.CheckCache
import com.calretra.services.OfflineService
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadCursor
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import java.util.Collections

class DownloadsFragment : Fragment() {

    internal lateinit var model: DownloadsViewModel
    internal lateinit var linearLayout: LinearLayout
    /**
     * Reused buffer that getData clears and refills; the same instance is returned on every
     * successful call.
     */
    internal lateinit var list: ArrayList<Download>
    private lateinit var recyclerView: RecyclerView
    private lateinit var text: TextView
    internal lateinit var adapter: DownloadsAdapter
    /**
     * Last list delivered by the observer; it stays null until the first delayed callback runs,
     * and RefreshDownloadsRunnable dereferences it with !!.
     */
    var items: List<ItemDataDownload>? = null
    /**
     * Set together with downloadManagerListener in onStart; onStop removes the listener only when
     * both fields are non-null.
     */
    private var downloadManager: DownloadManager? = null
    private var downloadManagerListener: DownloadManager.Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Without this the fragment never receives onCreateOptionsMenu, so the delete-all item
        // would not appear.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_downloads, container, false)
        // Scoped to this fragment, so the ViewModel survives configuration changes of the
        // fragment.
        model = ViewModelProvider(this).get(DownloadsViewModel::class.java)
        recyclerView = root.findViewById(R.id.download_recycler_view)
        text = root.findViewById(R.id.text_not_found_downloads)
        linearLayout = root.findViewById(R.id.linear_not_found_download)
        val bar: ProgressBar = root.findViewById(R.id.progress_downloads)
        list = ArrayList()
        //set font
        val typeface = Typeface.createFromAsset(activity!!.assets, "fonts/font1.ttf")
        text.typeface = typeface

        recyclerView.layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
        recyclerView.setHasFixedSize(true)
        adapter = DownloadsAdapter(activity!!)
        recyclerView.adapter = adapter
        // Each emission shows the bar again and applies the data one second later, so the user
        // sees a short loading state even when data is already available.
        model.allDownloads.observe(viewLifecycleOwner, Observer { downloads ->
            bar.visibility = View.VISIBLE
            // Handler() binds to the calling thread's looper, here the main thread, so the delayed
            // block may touch views.
            Handler().postDelayed({
                bar.visibility = View.GONE
                if (downloads.isEmpty()) {
                    linearLayout.visibility = View.VISIBLE
                } else {
                    linearLayout.visibility = View.GONE
                }
                items = downloads
                // getData may return null when no manager is available or reading the index
                // throws; the adapter then gets null as its second argument.
                adapter.setData(downloads, getData())
            }, 1000)
        })

        adapter.onItemClickListener(object : DownloadsAdapter.OnItemClickListener {
            override fun onItemClickDelete(download: ItemDataDownload) {

                AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
                        .setTitle(R.string.title_confirm_delete)
                        .setMessage(R.string.message_confirm_delete)
                        .setPositiveButton(R.string.delete) { dialogInterface: DialogInterface, _ ->
                            DownloadService.sendRemoveDownload(activity!!, OfflineService::class.java, download.id, false)
                            model.delete(download)
                            dialogInterface.dismiss()
                        }
                        .setNegativeButton(R.string.close) { dialogInterface: DialogInterface, _ ->
                            dialogInterface.dismiss()
                        }.create().show()
            }

            override fun onItemClickReDownload(itemDownload: ItemDataDownload, download: Download) {
                // Rebuilds a progressive request with the old id and uri, no stream keys and null
                // cache key and data, and sends it to the service again.
                val request: DownloadRequest = DownloadRequest(download.request.id, DownloadRequest.TYPE_PROGRESSIVE,
                    download.request.uri, Collections.emptyList(), null, null)
                DownloadService.sendAddDownload(activity!!, OfflineService::class.java, request, false)
            }

            override fun onItemClick(itemDownload: ItemDataDownload, download: Download) {
                // Only completed downloads open PlayerOffline, using url, name and type from the
                // row; failed and every other state only show a short toast.
                when {
                    download.state == Download.STATE_COMPLETED -> {
                        val intent = Intent(context, PlayerOffline::class.java)
                        intent.putExtra("url", itemDownload.url)
                        intent.putExtra("name", itemDownload.name)
                        intent.putExtra("type", itemDownload.type)
                        startActivity(intent)
                    }
                    download.state == Download.STATE_FAILED -> {
                        Toast.makeText(context, "\u0641\u0634\u0644 \u0641\u064a \u0627\u0644\u062a\u0646\u0632\u064a\u0644 \u064a\u0631\u062c\u0649 \u062d\u0630\u0641 \u0627\u0644\u062d\u0644\u0642\u0629 \u0648\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u062a\u0646\u0632\u064a\u0644 \u0645\u0631\u0629 \u0627\u062e\u0631\u0649", Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        Toast.makeText(context, "\u064a\u0631\u062c\u0649 \u0627\u0644\u0627\u0646\u062a\u0638\u0627\u0631 \u062d\u062a\u0649 \u064a\u0643\u062a\u0645\u0644 \u0627\u0644\u062a\u0646\u0632\u064a\u0644", Toast.LENGTH_SHORT).show()
                    }
                }
            }

        })
        // Starts the service so the DownloadManager it hosts can process queued work; any
        // exception is only logged.
        try {
            DownloadService.start(activity!!, OfflineService::class.java)
        } catch (e: Exception) {
            Log.d("fragmentDownloads", "error : ${e.message}")
        }
        return root
    }

    override fun onStart() {
        super.onStart()
        try {
            // If the lookup or addListener throws, the error is only logged and the listener may
            // stay unregistered.
            downloadManager = CheckCache.getDownloadManager(activity!!)
            // The listener holds this fragment; RefreshDownloadsRunnable reaches it back through
            // listener.fragment.
            downloadManagerListener = DownloadChangedListener(this)
            downloadManager!!.addListener(downloadManagerListener!!)
            Log.d("downloadFragment", "addListener")
        } catch (e: Exception) {
            Log.d("downloadFragment", "error : ${e.message}")
        }

    }

    override fun onStop() {
        super.onStop()
        if (downloadManager != null && downloadManagerListener != null) {
            downloadManager!!.removeListener(downloadManagerListener!!)
            Log.d("downloadFragment", "removeListener")
        }
    }

    /**
     * Walks the index cursor from first to last row, copying each Download into list, then closes
     * the cursor. Example: three stored downloads give a list of size 3; zero shows the
     * empty-state layout.
     */
    fun getData(): ArrayList<Download>? {
        try {
            val dm: DownloadManager? = CheckCache.getDownloadManager(activity!!)
            if (dm != null) {
                val downloads: DownloadCursor = dm.downloadIndex.getDownloads()
                list.clear()
                if (downloads.moveToFirst()) {
                    do {
                        list.add(downloads.download)
                    } while (downloads.moveToNext())
                }
                downloads.close()
                // Only ever sets the empty-state visible; hiding it is left to the observer and
                // RefreshDownloadsRunnable.
                if (list.size <= 0) {
                    linearLayout.visibility = View.VISIBLE
                }
                return list
            }
        } catch (e: Exception) {
            Log.d("fragmentDownloads", "error : ${e.message}")
        }
        return null

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.downloads_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the delete-all item is handled here; super is still called for every item.
        if (item.itemId == R.id.delete_all_downloads) {
            AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
                    .setTitle(R.string.title_confirm_delete)
                    .setMessage(R.string.message_confirm_delete_all)
                    .setPositiveButton(R.string.delete) { _, _ ->
                        model.deleteAll()
                        DownloadService.sendRemoveAllDownloads(activity!!, OfflineService::class.java, false)
                        list.clear()
                        adapter.notifyDataSetChanged()
                        Toast.makeText(activity, "\u062a\u0645 \u062d\u0630\u0641 \u062c\u0645\u064a\u0639 \u0627\u0644\u062a\u0646\u0632\u064a\u0644\u0627\u062a", Toast.LENGTH_SHORT).show()
                    }
                    .setNegativeButton(R.string.close) { dialogInterface: DialogInterface, _ ->
                        dialogInterface.dismiss()
                    }.create().show()
        }
        return super.onOptionsItemSelected(item)
    }
}
