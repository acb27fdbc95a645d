/*
 * Answers from a per-url cache at once when it can; otherwise it announces the start and loads the
 * page with jsoup on the app executor. A failed load reports null and is not cached, so the next
 * call for that url tries again.
 */
package com.zalrebex.zangi.utils.linkpreview

import com.zalrebex.zangi.MainApplication
import org.jsoup.Jsoup
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads a linked page off the main thread and reads its preview: the og:title (or the page
 * title) and the og:image followed by the page's images. Results are kept per url.
 */
class LinkPreviewFetcher {
    /**
     * Written on the executor thread and read on the caller's, hence a concurrent map; keyed by
     * the url as passed, before any scheme is added.
     */
    private val cache = ConcurrentHashMap<String, LinkPreviewContent>()

    fun fetchPreview(callback: LinkPreviewCallback, url: String) {
        val cached = cache[url]
        if (cached != null) {
            callback.onPreviewResult(cached, true)
            return
        }
        callback.onPreviewStart()
        // For a fresh load, onPreviewResult runs on the executor's thread, not the caller's.
        MainApplication.getExecutor().execute {
            val content = try {
                load(url)
            } catch (e: Exception) {
                null
            }
            if (content != null) {
                cache[url] = content
            }
            callback.onPreviewResult(content, false)
        }
    }

    private fun load(url: String): LinkPreviewContent {
        val target = if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url"
        val document = Jsoup.connect(target).userAgent("Mozilla").timeout(10000).get()
        val title = document.select("meta[property=og:title]").attr("content").ifEmpty { document.title() }
        val images = ArrayList<String>()
        document.select("meta[property=og:image]").map { it.attr("content") }.filter { it.isNotEmpty() }.forEach { images.add(it) }
        document.select("img[src]").map { it.attr("src") }.filter { it.isNotEmpty() }.forEach { images.add(it) }
        val location = URL(document.location())
        val baseUrl = location.protocol + "://" + location.authority
        return LinkPreviewContent(target, baseUrl, title, images)
    }
}
