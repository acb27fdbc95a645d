/*
 * Declares a single operation that fetches data about a MessageLink and reports back through a
 * FetchURICallback, along with the caller's int position.
 */
package com.zalrebex.zangi.core.model.sms.links.interfaces;

import com.zalrebex.zangi.core.model.sms.links.MessageLink;

public interface ILinkInfoFetcher {
	public static final String TAG = ILinkInfoFetcher.class.getCanonicalName();
	
	void FetchWebsiteDataFunction(MessageLink uriData, int position,FetchURICallback listener);
}
