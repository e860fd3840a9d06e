package com.calretra

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calretra.ui.home.HomeFragment
import com.calretra.ui.movies.MoviesFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun startsOnHomeAndTabsSwitchScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        println("First screen: " + texts(activity.window.decorView))

        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        val fm = activity.supportFragmentManager
        assertTrue(fm.findFragmentByTag("1") is HomeFragment)
        assertTrue(fm.findFragmentByTag("1")!!.isVisible)

        nav.selectedItemId = R.id.navigation_movies
        idle()
        val movies = fm.fragments.first { it is MoviesFragment }
        assertTrue(movies.isVisible)
        assertTrue(!fm.findFragmentByTag("1")!!.isVisible)

        activity.onBackPressed()
        idle()
        assertEquals(R.id.navigation_home, nav.selectedItemId)
        assertTrue(fm.findFragmentByTag("1")!!.isVisible)
    }
}
