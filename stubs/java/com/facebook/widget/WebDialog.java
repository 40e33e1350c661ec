/*
 * Stand-in for the Facebook Android SDK 3.x feed dialog (sign-in service, not rebuilt).
 * show() posts the story at once: with an open session it completes with a post_id made
 * from the params posted; without one it completes with an error, as the real builder
 * refuses a closed session.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private Session session;
	private Bundle params;
	private OnCompleteListener listener;

	private WebDialog(Context context, Session session, Bundle params, OnCompleteListener listener) {
		super(context);
		this.session = session;
		this.params = params;
		this.listener = listener;
	}

	@Override
	public void show() {
		if (listener == null)
			return;
		if (session == null || !session.isOpened()) {
			listener.onComplete(new Bundle(), new FacebookException("Attempted to use a session that was not open."));
			return;
		}
		StringBuilder posted = new StringBuilder();
		for (String key : params.keySet())
			posted.append(key).append('=').append(params.get(key)).append('&');
		Bundle values = new Bundle();
		values.putString("post_id", "100000" + "_" + Integer.toHexString(posted.toString().hashCode()));
		listener.onComplete(values, null);
	}

	public static class FeedDialogBuilder {
		private Context context;
		private Session session;
		private Bundle params;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
			this.session = session;
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, params, listener);
		}
	}
}
