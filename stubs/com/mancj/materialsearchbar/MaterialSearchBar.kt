// Small replacement for MaterialSearchBar: a text field and a placeholder in a FrameLayout, built in code (no resources).
package com.mancj.materialsearchbar

import android.content.Context
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

class MaterialSearchBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface OnSearchActionListener {
        fun onSearchStateChanged(enabled: Boolean)
        fun onSearchConfirmed(text: CharSequence?)
        fun onButtonClicked(buttonCode: Int)
    }

    /** Shown while the search is closed; a click on it opens the search. */
    val placeHolderView = TextView(context)
    private val searchEdit = EditText(context)
    private var listener: OnSearchActionListener? = null

    /** Kept for the caller; this bar shows no suggestions. */
    var maxSuggestionCount = 5

    var text: String
        get() = searchEdit.text.toString()
        set(value) = searchEdit.setText(value)

    init {
        searchEdit.inputType = InputType.TYPE_CLASS_TEXT
        searchEdit.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchEdit.visibility = View.GONE
        searchEdit.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) listener?.onSearchConfirmed(text) }
        }
        placeHolderView.setOnClickListener { openSearch() }
        addView(placeHolderView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(searchEdit, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun addTextChangeListener(watcher: TextWatcher) = searchEdit.addTextChangedListener(watcher)

    fun setCardViewElevation(elevation: Int) {
        this.elevation = elevation.toFloat()
    }

    fun setOnSearchActionListener(listener: OnSearchActionListener) {
        this.listener = listener
    }

    fun openSearch() {
        placeHolderView.visibility = View.GONE
        searchEdit.visibility = View.VISIBLE
        searchEdit.requestFocus()
        listener?.onSearchStateChanged(true)
    }

    /** Hides the field (its text is kept) and shows the placeholder, holding the searched text. */
    fun closeSearch() {
        placeHolderView.text = text
        searchEdit.visibility = View.GONE
        placeHolderView.visibility = View.VISIBLE
        listener?.onSearchStateChanged(false)
    }
}
