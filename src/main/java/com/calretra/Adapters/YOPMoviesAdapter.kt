/*
 * Displays year strings as tappable rows rendered in a font loaded once from assets.
 * onBindViewHolder shows each string as is, except "0", which becomes a fixed label. A click
 * reports the row's current adapter position to the single OnItemClickListener set through
 * onItemClickListener, if one is registered. The listener receives the index into yearsList, so
 * the caller maps it back to the year string.
 */
package com.calretra.Adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calretra.R

import java.util.ArrayList

class YOPMoviesAdapter(private val context: Context, private val yearsList: ArrayList<String>) :
    RecyclerView.Adapter<YOPMoviesAdapter.MyViewHolder>() {
    var mListener: OnItemClickListener? = null
    private val face: Typeface

    inner class MyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var year: TextView

        init {
            year = view.findViewById(R.id.tvYear)
            // The tap is skipped if no listener is registered or the holder is not bound to a
            // position (NO_POSITION). Any exception raised while reporting is caught and ignored.
            year.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    try {
                        val position = adapterPosition
                        if (mListener != null) {
                            if (position != RecyclerView.NO_POSITION) {
                                mListener?.onItemClick(position)
                            }
                        }
                    } catch (_: Exception) {
                    }
                }
            })
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_year, parent, false)
        return MyViewHolder(v)
    }

    override fun getItemCount(): Int {
        return yearsList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.year.typeface = face
        // Only the literal "0" is swapped for the fixed label. Other strings, including an empty
        // one, are shown unchanged.
        if (yearsList[position] == "0") {
            holder.year.text = "\u0625\u0633\u062a\u0639\u0627\u062f\u0629 \u0627\u0644\u0643\u0644"
        } else {
            holder.year.text = yearsList[position]
        }
    }

    /**
     * Overwrites any previously set listener.
     */
    fun onItemClickListener(listener: OnItemClickListener) {
        mListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(index: Int)
    }

    /**
     * The font is created here once and reused for every row, because this block runs before any
     * holder is bound.
     */
    init {
        face = Typeface.createFromAsset(context.assets, "fonts/font1.ttf")
    }
}
