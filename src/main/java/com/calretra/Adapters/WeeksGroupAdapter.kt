/*
 * Shows one row per QuerySnapshot in dataList, each row a title above a nested horizontal
 * RecyclerView. onBindViewHolder applies a font from assets and picks one of seven fixed title
 * strings by position 0 to 6. It hides the title when that snapshot holds no documents. It then
 * converts the snapshot's documents to ItemData with toObjects and hands them to a new
 * WeeksAdapter. The scroll order of the inner list depends on the device language, read once when
 * this adapter is created.
 */
package com.calretra.Adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calretra.Models.ItemData
import com.calretra.R
import com.google.firebase.firestore.QuerySnapshot

import java.util.ArrayList
import java.util.Locale

class WeeksGroupAdapter(private val context: Context, private val dataList: ArrayList<QuerySnapshot>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read once at construction, so a later locale change has no effect until a new adapter is
     * built.
     */
    val language: String = Locale.getDefault().getLanguage()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.layout_group, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val font = Typeface.createFromAsset(context.assets, "fonts/font1.ttf")
        (holder as MyViewHolder).itemTitle.typeface = font
        // Clears any title drawables and restores visibility before the position check. A recycled
        // holder that was hidden for an empty snapshot thus shows again when its new snapshot has
        // documents.
        holder.itemTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        holder.itemTitle.visibility = View.VISIBLE
        // Only positions 0 to 6 receive title text here. The title of any further position keeps
        // whatever text the holder already had.
        when (position) {
            0 -> {
                val titleDocuments = dataList[position]
                if (titleDocuments.isEmpty) holder.itemTitle.visibility = View.GONE
                holder.itemTitle.text = "\u0627\u0644\u0633\u0628\u062a"
            }

            1 -> {
                val titleDocumentsOne = dataList[position]
                if (titleDocumentsOne.isEmpty) holder.itemTitle.visibility = View.GONE
                holder.itemTitle.text = "\u0627\u0644\u0623\u062d\u062f"
            }

            2 -> {
                val titleDocumentsTwo = dataList[position]
                if (titleDocumentsTwo.isEmpty) holder.itemTitle.visibility = View.GONE
                holder.itemTitle.text = "\u0627\u0644\u0625\u062b\u0646\u064a\u0646"
            }

            3 -> {
                val titleDocumentsThree = dataList[position]
                if (titleDocumentsThree.isEmpty) holder.itemTitle.visibility = View.GONE
                holder.itemTitle.text = "\u0627\u0644\u062b\u0644\u0627\u062b\u0627\u0621"
            }

            4 -> {
                val titleDocumentsFour = dataList[position]
                if (titleDocumentsFour.isEmpty) holder.itemTitle.visibility = View.GONE
                holder.itemTitle.text = "\u0627\u0644\u0623\u0631\u0628\u0639\u0627\u0621"
            }

            5 -> {
                val titleDocumentsFive = dataList[position]
                if (titleDocumentsFive.isEmpty) holder.itemTitle.visibility = View.GONE
                holder.itemTitle.text = "\u0627\u0644\u062e\u0645\u064a\u0633"
            }

            6 -> {
                val titleDocumentsSix = dataList[position]
                if (titleDocumentsSix.isEmpty) holder.itemTitle.visibility = View.GONE
                holder.itemTitle.text = "\u0627\u0644\u062c\u0645\u0639\u0629"
            }
        }
        // toObjects maps every document in the snapshot to an ItemData. An empty snapshot yields
        // an empty list and so an empty inner row.
        val itemList = dataList[position].toObjects(
            ItemData::class.java)
        // A new WeeksAdapter and layout manager are made on every bind, replacing those the
        // recycled holder's inner list had.
        val adapterWeeksAdapter = WeeksAdapter(context, itemList)
        // Fixed size tells RecyclerView that changes to the content do not alter the inner list's
        // own dimensions, which lets it skip some relayouts.
        holder.recycler_view_list.setHasFixedSize(true)
        // With language "ar" items run in normal order. For any other language reverseLayout is
        // true, which puts the first item at the opposite end.
        val layoutManager: RecyclerView.LayoutManager =
            if (language == "ar") LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            else LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true)
        holder.recycler_view_list.layoutManager = layoutManager
        holder.recycler_view_list.adapter = adapterWeeksAdapter
        // The cast reads back the adapter just assigned. notifyDataSetChanged then asks the inner
        // list to rebind all of its rows.
        val weeksAdapter = holder.recycler_view_list.adapter as WeeksAdapter
        weeksAdapter.notifyDataSetChanged()
    }

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var itemTitle: TextView
        var recycler_view_list: RecyclerView

        init {
            itemTitle = view.findViewById(R.id.itemTitle)
            recycler_view_list = view.findViewById(R.id.recycler_view_list)
        }
    }
}
