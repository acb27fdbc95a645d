/*
 * Shows the web top-up page for the WEB_TOPUP URL from ZangiWrapper in a WebView, sending a
 * credentials header with each load of that URL. Pull-to-refresh reloads the current page, and any
 * page whose URL contains status=0 or status=1 sends the view back to the top-up URL. The header
 * map is built lazily on the first load and stays fixed for the fragment's lifetime. payPalWebView
 * is lateinit and is set in onViewCreated, so the refresh and page callbacks rely on that method
 * having run first.
 */
package com.zalrebex.zangi

import android.graphics.Bitmap
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.appcompat.widget.Toolbar
import android.text.TextUtils
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import com.zalrebex.zangi.core.enums.UrlType
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.pcglobalco.bingotelapp.R


class PayPalWebViewFragment : Fragment() {

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private lateinit var payPalWebView: WebView

    // Basic-style credentials header built from the stored identity
    private val additionalHttpHeaders: Map<String, String> by lazy {
        val username = Engine.getInstance().configurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null)
        val password = Engine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null)

        var credentials = ""
        // If either value is missing or empty, the header is still sent, but with an empty value.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            // Encodes "username:password" as UTF-8 Base64, for example "a:b" gives "YTpi". NO_WRAP
            // keeps line breaks out of the header value.
            credentials = Base64.encodeToString("$username:$password".toByteArray(charset("UTF-8")), Base64.NO_WRAP)
        }
        mapOf("credentials" to credentials)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.pay_pal_web_view_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        // Throws if the layout has no view with this id.
        payPalWebView = view.findViewById(R.id.payPalWebView)!!
        if (context != null) {
            swipeRefreshLayout?.setColorSchemeColors(
                    ContextCompat.getColor(context!!, R.color.app_main_color)
            )
            activity?.findViewById<Toolbar>(R.id.toolbar)?.title = context?.getString(R.string.learn_how)
        }
        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // On the top-up page, refresh loads the URL again with the header, and the spinner
                // is cleared later in onPageFinished. Any other page is reloaded plainly.
                if (payPalWebView.originalUrl.equals(ZangiWrapper.getUrlByType((UrlType.WEB_TOPUP.ordinal)))) {
                    payPalWebView.loadUrl(ZangiWrapper.getUrlByType(UrlType.WEB_TOPUP.ordinal), additionalHttpHeaders)
                } else {
                    payPalWebView.reload()
                    // Clears the spinner at once, and onPageStarted turns it back on when the
                    // reload begins.
                    swipeRefreshLayout?.isRefreshing = false
                }

            }
        })

        payPalWebView.settings.javaScriptEnabled = true
        payPalWebView.settings.builtInZoomControls = true
        payPalWebView.settings.displayZoomControls = false
        payPalWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                swipeRefreshLayout?.isRefreshing = false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // && binds tighter than ||, so the test reads "url is non-null and contains
                // status=0 or status=1".
                if (url != null && url.contains("status=0") || url != null && url.contains("status=1")) {
                    // For example, a page URL ending in "?status=1" sends the view back to the
                    // top-up URL with the header.
                    payPalWebView.loadUrl(ZangiWrapper.getUrlByType(UrlType.WEB_TOPUP.ordinal), additionalHttpHeaders)
                } else {
                    super.onPageStarted(view, url, favicon)
                }
                // Runs after either branch and stays on until onPageFinished clears it.
                swipeRefreshLayout?.isRefreshing = true
            }
        }
        // The first load, which is also where the lazy header map is first built.
        payPalWebView.loadUrl(ZangiWrapper.getUrlByType(UrlType.WEB_TOPUP.ordinal), additionalHttpHeaders)


    }

}
