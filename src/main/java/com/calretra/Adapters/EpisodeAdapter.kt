/*
 * Shows a season's episodes as a RecyclerView list in which a null entry becomes a loading row and
 * every other entry must be an ItemSeasons. Binding an episode row reads shared static state from
 * DetailsTVShowActivity (show id, name and season text, image, exists flag) and builds two string
 * keys from it: a watched key kept through the activity-scoped ViewModelEpisodeAdapter, and a
 * download key matched against the ExoPlayer download index. Tapping the eye icons toggles the
 * watched record, and tapping the card also marks the episode watched before opening FetchUrl with
 * the episode's URLs. New pages are appended through addData.
 */
package com.calretra.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.calretra.Models.ItemSeasons
import com.calretra.Models.WatchedEpisode
import com.calretra.R
import com.calretra.services.CheckCache
import com.calretra.ui.details.DetailsTVShowActivity
import com.calretra.ui.details.ViewModelEpisodeAdapter
import com.calretra.ui.fetchUrl.FetchUrl
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.Serializable

class EpisodeAdapter(
    private val context: Context,
    private var listItems: MutableList<Any?>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type returned for real episode entries; onCreateViewHolder compares against it to
     * choose the episode layout, and any other type gets the loading layout.
     */
    private var ITEM = 0
    private val LOADING = 1
    private var imageEP: String? = null
    /**
     * The typeface is loaded from the assets once per adapter and reused by every row rather than
     * read again on each bind.
     */
    private val face = Typeface.createFromAsset(context.assets, "fonts/font1.ttf")
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * The cast means the adapter can only be built with a FragmentActivity context, and anything
     * else throws here. The ViewModel is scoped to that activity, so watched records are shared
     * with the rest of the screen.
     */
    private val model =
        ViewModelProvider(context as FragmentActivity).get(ViewModelEpisodeAdapter::class.java)

    @SuppressLint("SetTextI18n")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == ITEM) {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.episode_item, parent, false)
            holder = ItemViewHolder(view)
        } else {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.loading_layout, parent, false)
            holder = LoadingViewHolder(view)
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        // Null entries act as loading placeholders, so a page can show a spinner row by appending
        // null before its real items arrive.
        return if (listItems[position] != null) ITEM else LOADING
    }

    override fun getItemCount(): Int {
        return listItems.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (listItems[position] != null) {
            val itemViewHolder = holder as ItemViewHolder
            val dataItem = listItems[position] as ItemSeasons
            Log.d("bindAdapterEP", position.toString())


            // The image is taken from static activity state on every bind, so all episode rows
            // show the same picture rather than one per episode.
            imageEP = DetailsTVShowActivity.imageEP.toString()
            val idEpisode = dataItem.idEpisode
            val name = dataItem.name
            val epTitle: String
            // An empty name falls back to a fixed label built from the episode number. In both
            // branches the title starts with "<id>. ", which the card click later splits on.
            if (name == "") {

                epTitle = "$idEpisode. الحلقة $idEpisode"
                itemViewHolder.textEp.text = epTitle
                itemViewHolder.textEp.typeface = face
            } else {

                epTitle = "$idEpisode. " + dataItem.name
                itemViewHolder.textEp.text = epTitle
                itemViewHolder.textEp.typeface = face
            }
            Glide.with(context)
                .load(imageEP)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(itemViewHolder.image)

            // The watched key has the form showId+s<season>+<episode>. For example, show 42,
            // season "1" and episode 3 give "42+s1+3". The same format is rebuilt in the other
            // listeners and in the check below, so all of them must stay in step.
            itemViewHolder.eye.setOnClickListener {
                val episode = WatchedEpisode(
                    DetailsTVShowActivity.idAnime
                            + "+s" + season + "+" + dataItem.idEpisode
                )
                model.watchesInsert(episode)
                itemViewHolder.eye.visibility = View.INVISIBLE
                itemViewHolder.eyeOrang.visibility = View.VISIBLE
            }
            itemViewHolder.eyeOrang.setOnClickListener {
                val watchedEpisode = DetailsTVShowActivity.idAnime + "+s" + season + "+" + dataItem.idEpisode
                model.delete(watchedEpisode)
                itemViewHolder.eye.visibility = View.VISIBLE
                itemViewHolder.eyeOrang.visibility = View.INVISIBLE
            }
            // A tap on the card records the episode as watched before opening the player. Any
            // exception in the whole block, such as a missing "+" part in NAME_EP, is turned into
            // a short error toast.
            itemViewHolder.cardEpisode.setOnClickListener {

                try {
                    val episode = WatchedEpisode(
                        DetailsTVShowActivity.idAnime
                                + "+s" + season + "+" + dataItem.idEpisode

                    )
                    model.watchesInsert(episode)
                    itemViewHolder.eye.visibility = View.INVISIBLE
                    itemViewHolder.eyeOrang.visibility = View.VISIBLE
                    val nameEpisode = DetailsTVShowActivity.NAME_EP.toString().split("+").toTypedArray()
                    val name = nameEpisode[0]
                    // Splitting with limit 2 keeps everything after the first dot, leading space
                    // included, so a name that itself contains dots stays whole. For example, "3.
                    // Part 1.5" yields " Part 1.5".
                    val nameEp = "الموسم $season " + epTitle.split(".", limit = 2).toTypedArray()[1]
                    val exists = DetailsTVShowActivity.exists
                    val urls = dataItem.urls
                    val quality = dataItem.quality
                    // Without URLs nothing is launched and a toast is shown instead. Only non-null
                    // URL lists reach FetchUrl.
                    if (urls != null) {
                        val intent = Intent(context, FetchUrl::class.java)
                        intent.putExtra("name", name)
                        intent.putExtra("episode", nameEp)
                        intent.putExtra("urls", urls as Serializable)
                        intent.putExtra("quality", quality as Serializable?)
                        intent.putExtra("type", "t")
                        intent.putExtra("id", DetailsTVShowActivity.idAnime)
                        intent.putExtra("idEpisode", dataItem.idEpisode)
                        intent.putExtra("image", imageEP)
                        intent.putExtra("position", position)
                        intent.putExtra("v2", false)
                        // A null exists flag is sent on as true and stores nothing. False inserts
                        // a marker record whose key is "t" plus the show id, and the original
                        // false is still passed to FetchUrl.
                        if (exists != null) {
                            if (!exists) {
                                val idAnime = "t" + DetailsTVShowActivity.idAnime
                                val anime = WatchedEpisode(idAnime)
                                model.watchesInsert(anime)
                            }
                            intent.putExtra("exists", exists)
                        } else intent.putExtra("exists", true)

                        context.startActivity(intent)
                    } else Toast.makeText(
                        context,
                        "يتم إضافة سيرفرات للانمي حالياً يرجى المحاولة لاحقاً",
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) {
                    Toast.makeText(context, "Error, try again !", Toast.LENGTH_SHORT).show()
                }
            }

            val watchedEpisode = DetailsTVShowActivity.idAnime + "+s" + season + "+" + dataItem.idEpisode
            // The download key includes the adapter position, for example "42+3+2". A download
            // therefore matches only while the episode keeps the same position in the list.
            val downloadEpisode = DetailsTVShowActivity.idAnime + "+" + dataItem.idEpisode + "+" + position
            checkDownload(itemViewHolder, downloadEpisode)
            // A null result leaves both icons in whatever state the holder already had.
            val check = model.checkWatched(watchedEpisode)
            if (check != null) {
                if (check) {
                    itemViewHolder.eye.visibility = View.INVISIBLE
                    itemViewHolder.eyeOrang.visibility = View.VISIBLE

                } else {
                    itemViewHolder.eye.visibility = View.VISIBLE
                    itemViewHolder.eyeOrang.visibility = View.INVISIBLE

                }
                Log.d("roomDB", check.toString())
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun checkDownload(holder: EpisodeAdapter.ItemViewHolder, idEpisode: String) {
        val manager: DownloadManager? =
            CheckCache.getDownloadManager(context)
        // The label is hidden first, so it stays hidden when no manager, no entries or no matching
        // id is found.
        holder.textDownloaded.visibility = View.GONE
        if (manager != null) {
            val idCursor = manager.downloadIndex.downloads
            if (idCursor.moveToFirst()) {
                do {
                    // An exception while reading one entry is ignored so the scan moves on to the
                    // next one.
                    try {
                        if (idEpisode == idCursor.download.request.id) {
                            when (idCursor.download.state) {
                                Download.STATE_DOWNLOADING -> {
                                    Log.d("check", "id : = Downloading")
                                }
                                Download.STATE_COMPLETED -> {
                                    Log.d("check", "id : = Completed")
                                    holder.textDownloaded.visibility = View.VISIBLE
                                }
                                else -> {
                                    holder.textDownloaded.visibility = View.GONE
                                }

                            }
                        }

                    } catch (_: Exception) {
                    }
                } while (idCursor.moveToNext())
            }
            // The cursor is closed after the loop whether or not it had any rows.
            idCursor.close()
        }

    }

    inner class LoadingViewHolder(view: View) :
        RecyclerView.ViewHolder(view)

    inner class ItemViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val textEp: TextView = view.findViewById(R.id.text_name_ep)
        val image: ImageView = view.findViewById(R.id.image_EP)
        val eye: ImageView = view.findViewById(R.id.iconEye)
        val eyeOrang: ImageView = view.findViewById(R.id.iconEyeOrang)
        val cardEpisode: CardView = view.findViewById(R.id.card_episode)
        val textDownloaded: TextView = view.findViewById(R.id.text_downloaded_ep)
    }

    /**
     * Items are appended, nulls included, and the whole list is redrawn. Any loading placeholder
     * already in the list is left in place.
     */
    fun addData(items: List<Any?>) {
        listItems.addAll(items)
        notifyDataSetChanged()
    }

    // NAME_EP holds "name+season"; the season part is read once when the adapter is created
    val season: String = DetailsTVShowActivity.NAME_EP.toString().split("+").toTypedArray()[1]
}
