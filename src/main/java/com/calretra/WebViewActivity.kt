/*
 * Shows the page at Common.URL_GOOGLE_DRIVE in a WebView with JavaScript, DOM storage and cookies
 * enabled. When any page on drive.google.com finishes loading, it flushes the cookies, sets the
 * "isLoginGD" flag in the "save" preferences and closes itself.
 */
package com.calretra

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.calretra.Utils.Common

class WebViewActivity : AppCompatActivity() {

    companion object {
        // the page Common.URL_GOOGLE_DRIVE continues to once the user is signed in
        const val DRIVE_HOST = "drive.google.com"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val webView = findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // The host must match exactly, so a subdomain of it or a URL with no host (null)
                // keeps the activity open.
                if (Uri.parse(url).host == DRIVE_HOST) {
                    // Writes the cookies to persistent storage before finish(), so the signed-in
                    // session is still there for later use of CookieManager.
                    CookieManager.getInstance().flush()
                    getSharedPreferences("save", Context.MODE_PRIVATE).edit()
                        .putBoolean("isLoginGD", true).apply()
                    finish()
                }
            }
        }
        webView.loadUrl(Common.URL_GOOGLE_DRIVE)
    }
}
