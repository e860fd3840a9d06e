/*
 * Binds a fixed list of (url, quality) pairs to item_server rows. Each row is labelled with its
 * 1-based position and, when present, its quality, and its two buttons call the caller's watch and
 * download callbacks with that row's URL.
 */
package com.calretra.ui.fetchUrl

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calretra.R

// the servers as (url, quality): each row plays or downloads its url
class ServersAdapter(
    private val servers: List<Pair<String, String>>,
    private val onWatch: (String) -> Unit,
    private val onDownload: (String) -> Unit
) : RecyclerView.Adapter<ServersAdapter.ServerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false)
        return ServerViewHolder(view)
    }

    override fun onBindViewHolder(holder: ServerViewHolder, position: Int) {
        val (url, quality) = servers[position]
        // For example, the third pair with quality 720p gets the label with 3 followed by (720p).
        // A blank or whitespace-only quality gives the label with just the number.
        holder.name.text = if (quality.isBlank()) "سيرفر ${position + 1}" else "سيرفر ${position + 1} ($quality)"
        // Both listeners are set again on every bind, so a recycled holder always acts on the URL
        // of the row it currently shows.
        holder.watch.setOnClickListener { onWatch(url) }
        holder.download.setOnClickListener { onDownload(url) }
    }

    override fun getItemCount(): Int = servers.size

    class ServerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_server)
        val watch: Button = view.findViewById(R.id.btn_watch_server)
        val download: Button = view.findViewById(R.id.btn_download_server)
    }
}
