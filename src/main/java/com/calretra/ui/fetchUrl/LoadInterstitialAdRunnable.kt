/*
 * Sets up mobile ads on the FetchUrl activity, then creates and loads an interstitial ad and
 * reveals the server list once loading ends. Whether the ad loads, fails to load or setup throws,
 * the same three views change: the server recycler view and note become visible and the progress
 * spinner is hidden. Only a loaded ad is shown before that reveal.
 */
package com.calretra.ui.fetchUrl

import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calretra.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

internal class LoadInterstitialAdRunnable(private val fetchUrl: FetchUrl) : Runnable {
    override fun run() {
        try {
            //init ads
            MobileAds.initialize(fetchUrl) {}
            // A new interstitial replaces any earlier one on the activity, so the listener below
            // reads this instance through the field.
            fetchUrl.mInterstitialAd = InterstitialAd(fetchUrl)
            fetchUrl.mInterstitialAd.apply {
                adUnitId = "YOUR_AD_UNIT_ID"
                loadAd(
                    AdRequest.Builder().build()
                )
                adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        // Code to be executed when an ad finishes loading.
                        Log.d(fetchUrl.TAG, "onAdLoaded")
                        // The list is revealed here only if the ad reports loaded; otherwise this
                        // callback leaves the spinner showing.
                        if (fetchUrl.mInterstitialAd.isLoaded){
                            fetchUrl.mInterstitialAd.show()
                            fetchUrl.findViewById<RecyclerView>(R.id.recycler_view_servers).visibility =
                                View.VISIBLE
                            fetchUrl.findViewById<ProgressBar>(R.id.progress_servers).visibility =
                                View.GONE
                            fetchUrl.findViewById<TextView>(R.id.tv_note_server).visibility =
                                View.VISIBLE
                        }
                    }


                    // On failure the list is revealed without an ad, so the user is not left on
                    // the spinner.
                    override fun onAdFailedToLoad(errorCode: Int) {
                        // Code to be executed when an ad request fails.
                        fetchUrl.findViewById<RecyclerView>(R.id.recycler_view_servers).visibility =
                            View.VISIBLE
                        fetchUrl.findViewById<ProgressBar>(R.id.progress_servers).visibility =
                            View.GONE
                        fetchUrl.findViewById<TextView>(R.id.tv_note_server).visibility =
                            View.VISIBLE
                    }
                }
            }
        }catch (e:Exception){
            // Any exception during setup falls back to the same reveal so the screen does not stay
            // loading.
            fetchUrl.findViewById<RecyclerView>(R.id.recycler_view_servers).visibility =
                View.VISIBLE
            fetchUrl.findViewById<ProgressBar>(R.id.progress_servers).visibility =
                View.GONE
            fetchUrl.findViewById<TextView>(R.id.tv_note_server).visibility =
                View.VISIBLE
        }
    }
}
