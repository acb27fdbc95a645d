package com.zalrebex.zangi.utils.linkpreview

/** What a linked page offers for its preview: title, the site's base url and its image urls. */
class LinkPreviewContent(val url: String, val baseUrl: String, val title: String?, val images: MutableList<String>)
