/*
 * Keeps app-wide state in one singleton: configuration strings and flags, a shared Firestore
 * handle, the signed-in user's id and a network check. Callers register an adapter and its backing
 * list through getAdapterMyList or getAdapterMyListV2. Later, updateAdapterMyList or
 * updateAdapterMyListV2 removes the row at a position from that same list and tells the adapter.
 * Registration must therefore happen first, or the updates do nothing. Because the list reference
 * itself is stored, the removal also changes the caller's list.
 */
package com.calretra.Utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import com.calretra.Adapters.MyListAdapter
import com.calretra.Adapters.MyWatchedAdapter
import com.calretra.Models.MyList
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import java.util.ArrayList

object Common {
    /**
     * Both stay null until registered, and the update methods check them before doing anything.
     */
    private var adapterV2: MyWatchedAdapter? = null
    private var adapter: MyListAdapter? = null
    /**
     * These hold the caller's own list objects, not copies.
     */
    private var itemsV2: MutableList<Any?> = ArrayList()
    private var items = ArrayList<MyList>()
    var thisYear = 0
    @JvmField var emulator = false

    var isLoadedRef = false

    @JvmField var searchFirestore = true

    var DATA_HOME = "DataHome"
    var watchedMyListType: String? = null
    var TV_SHOW = "TVShow"
    var MOVIES = "Movies"
    var tvViews = "tv"
    var moviesViews = "movies"
    var lastViews = ""
    var serverStopped = "dailymotion.com"
    var serverStopped2 = "null"
    var serverStopped3 = "null"
    var serverStopped4 = "null"
    var serverStopped5 = "null"
    @JvmField var INDEX: String? = null
    @JvmField var API_KEY: String? = null
    @JvmField var APPLICATION_ID: String? = null
    var URL_GOOGLE_DRIVE = "https://accounts.google.com/signin/v2/identifier?service=wise&passive=true&continue=http%3A%2F%2Fdrive.google.com%2F%3Futm_source%3Den&utm_medium=button&utm_campaign=web&utm_content=gotodrive&usp=gtd&ltmpl=drive&flowName=GlifWebSignIn&flowEntry=ServiceLogin"
    @JvmField var NEW_DATA15 = true


    /**
     * Created once, the first time Common is accessed, and shared by every caller.
     */
    val db = FirebaseFirestore.getInstance()

    fun getAPPLICATION_ID(): String? {
        return APPLICATION_ID
    }

    fun setAPPLICATION_ID(APPLICATION_ID: String?) {
        Common.APPLICATION_ID = APPLICATION_ID
    }

    fun getAPI_KEY(): String? {
        return API_KEY
    }

    fun setAPI_KEY(API_KEY: String?) {
        Common.API_KEY = API_KEY
    }

    fun getINDEX(): String? {
        return INDEX
    }

    fun setINDEX(INDEX: String?) {
        Common.INDEX = INDEX
    }

    fun getNEW_DATA15(): Boolean {
        return NEW_DATA15
    }

    fun setNEW_DATA15(NEW_DATA15: Boolean) {
        Common.NEW_DATA15 = NEW_DATA15
    }

    fun getEmulator(): Boolean {
        return emulator
    }

    fun setEmulator(emulator: Boolean) {
        Common.emulator = emulator
    }

    fun getSearchFirestore(): Boolean {
        return searchFirestore
    }

    fun setSearchFirestore(searchFirestore: Boolean) {
        Common.searchFirestore = searchFirestore
    }

    /**
     * Judges connectivity only by the active network's transport type, not by whether it actually
     * reaches the internet; a missing manager or no active network gives false.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager == null) return false
            connectivityManager.also {
                val networkCapabilities = it.getNetworkCapabilities(it.activeNetwork)
                if (networkCapabilities != null) {
                    return when {
                        // This branch also accepts Bluetooth and Ethernet, while the older branch
                        // accepts only Wi-Fi, mobile and VPN.
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                        else -> false
                    }
                }
            }
        } else {
            if (connectivityManager == null) return false
            connectivityManager.also {
                @Suppress("DEPRECATION") val networkInformation = it.activeNetworkInfo
                if (networkInformation != null)
                    @Suppress("DEPRECATION")
                    return when (networkInformation.type) {
                        ConnectivityManager.TYPE_WIFI,
                        ConnectivityManager.TYPE_MOBILE,
                        ConnectivityManager.TYPE_VPN -> true
                        else -> false
                    }
            }
        }
        // Reached when the active network or its capabilities are missing.
        return false
    }

    /**
     * Read afresh on each access, so it follows sign-in and sign-out; it is null while nobody is
     * signed in.
     */
    val uid: String? get() {
        var uid: String? = null

        val auth = FirebaseAuth.getInstance()

        if (auth.currentUser != null) {
            uid = auth.currentUser!!.uid
        }

        return uid
    }

    /**
     * Removes the item from the list before notifying, so the adapter's count already matches. A
     * bad position, such as 5 in a three-item list, throws inside try and is ignored, leaving both
     * list and adapter untouched.
     */
    fun updateAdapterMyList(position: Int) {
        if (adapter != null) {
            try {
                items.removeAt(position)
                adapter!!.notifyItemRemoved(position)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Works the same as updateAdapterMyList, but for the second registered adapter and its untyped
     * list.
     */
    fun updateAdapterMyListV2(position: Int) {
        if (adapterV2 != null) {
            try {
                itemsV2.removeAt(position)
                adapterV2!!.notifyItemRemoved(position)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Stores the adapter and list for later removals; each call replaces the earlier pair.
     */
    fun getAdapterMyList(adapter: MyListAdapter, items: ArrayList<MyList>) {
        Common.adapter = adapter
        Common.items = items
    }

    fun getAdapterMyListV2(adapter: MyWatchedAdapter, items: MutableList<Any?>) {
        adapterV2 = adapter
        itemsV2 = items
    }
}
