/*
 * Resizes a WebView so its height tracks the bottom edge of the window's visible frame. That edge
 * moves up when the soft keyboard opens and back down when it closes.
 */
package com.mf.loverunning.util;

import android.graphics.Rect;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

public class WebViewForKeyBoard{
	
	private WebView mView;
	private ViewGroup.LayoutParams layoutParams;
	private int height;

	public WebViewForKeyBoard(WebView view) {
		if (view!=null){
			mView = view;
			// Every global layout re-checks the visible frame; when the view is null, nothing is
			// registered.
			mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					resizeChildOfContent();
				}
			});
			layoutParams = mView.getLayoutParams();
		}

	}

	private void resizeChildOfContent() {
		int usableHeightNow = computeHeight();

		// height starts at 0, so the first layout always applies. After that, a new layout is
		// requested only when the bottom edge has actually moved, which keeps the listener from
		// triggering itself in a loop.
		if (usableHeightNow != height) {
			layoutParams.height = usableHeightNow;
			mView.requestLayout();
			height = usableHeightNow;
		}
	}

	private int computeHeight() {
		Rect r = new Rect();
		mView.getWindowVisibleDisplayFrame(r);
		// The visible frame's bottom edge is used directly as the height.
		return r.bottom;
	}

}
