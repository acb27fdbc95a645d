/*
 * Attaches a click listener to a view and stores an integer as its tag.
 */
package com.zalrebex.zangi.utils;

import android.view.View;

public class ViewClickHelper {
	
	public static void setTaggedClickListener(View viewForClick, String tagName, String tagValue, int position, View.OnClickListener onClickListener) {
		// The tag holds the boxed position, replacing any earlier tag.
		viewForClick.setTag(position);
		viewForClick.setOnClickListener(onClickListener);
	}

	public static void setTaggedClickListenerFromId(View parentView, int viewIdForClick, String tagName, String tagValue, int position, View.OnClickListener onClickListener) {
		// findViewById returns null when no child has this id, and the next call would then throw
		// NullPointerException.
		View viewForClick = parentView.findViewById(viewIdForClick);
		setTaggedClickListener(viewForClick, tagName, tagValue, position, onClickListener);
		
	}
	
	public static void setTaggedClickListenerForId (View parentView, int viewIdForTag, int tagValue, View.OnClickListener onClickListener) {
		View viewForTag = parentView.findViewById(viewIdForTag);
		// The int is boxed to Integer and stored as the view's tag.
		viewForTag.setTag(tagValue);
		viewForTag.setOnClickListener(onClickListener);
	}

}
