package com.calretra

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Writes the document [id] with [fields] into [collection] (a path such as "Views/Views/tv"). */
fun doc(collection: String, id: Any, vararg fields: Pair<String, Any?>) {
    // set() replaces any document with the same id. The id is passed through toString, so numbers
    // work.
    FirebaseFirestore.getInstance().collection(collection).document(id.toString()).set(mapOf(*fields))
}

/** Runs the main looper's work, including what is delayed (the screens wait before loading a page). */
fun idleLater() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

/** Starts the app (Home reads Keys/Keys) and opens the bottom navigation's tab [tabId]. */
fun openTab(tabId: Int): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Lets start-up reads finish before the tab is switched.
    idleLater()
    activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = tabId
    idleLater()
    return activity
}

/** Taps [button], which opens a dialog, and then the dialog's entry [entry]. */
fun Activity.pick(button: Int, entry: Int) {
    findViewById<View>(button).performClick()
    ShadowDialog.getLatestDialog().findViewById<View>(entry).performClick()
    idleLater()
}

/** Lays the list out [height] px tall. */
fun RecyclerView.lay(height: Int = 20000) {
    // Only items within the laid-out height get a view holder. The width is always 1080 px.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, height)
}

/** The text of view [textId] in each item that the list shows, in the list's order. */
fun RecyclerView.texts(textId: Int): List<String> {
    lay()
    // Positions without a holder, or whose item lacks the view, are dropped, so the result can be
    // shorter than itemCount.
    return (0 until adapter!!.itemCount).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(textId)?.text?.toString() }
}

/** Scrolls a short list to its end, as a user does, and lets the next page load. */
fun RecyclerView.scrollToEnd() {
    // At 600 px a short list overflows, so the scroll reaches its end and asks for the next page.
    lay(600)
    scrollBy(0, 1_000_000)
    idleLater()
}

/** The item view at [position], after a layout. */
fun RecyclerView.item(position: Int): View {
    lay()
    // Throws if the position is not laid out within the 20000 px height.
    return findViewHolderForAdapterPosition(position)!!.itemView
}
