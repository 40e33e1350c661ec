/*
 * Shows the Facebook log-in state in a FrameLayout that this fragment owns. showState clears the
 * root and inflates the logged-in layout when the active session is open, or the log-in layout
 * otherwise, wiring that layout's button. It runs on view creation and on resume, after the log-in
 * callback and after logging out. onCreateView has to run first, since it sets root and the
 * inflater that showState uses.
 */
package com.telralor.tga.shared.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.telralor.tga.shared.R;

public class Facebook extends Fragment {
	private FrameLayout root;
	private LayoutInflater inflater;

	public static Fragment newInstance(Context context) {
		return new Facebook();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		root = new FrameLayout(getActivity());
		showState();
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refresh the log-in state each time the fragment is shown.
		showState();
	}

	private void showState() {
		root.removeAllViews();
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// Inflating into root attaches the layout and returns root, so the lookups below
			// search root.
			View auth = inflater.inflate(R.layout.facebookauth, root);
			((TextView) auth.findViewById(R.id.selection_user_name)).setText("Logged In");
			auth.findViewById(R.id.facebookLogout).setOnClickListener(facebook_logout);
		} else {
			View nonAuth = inflater.inflate(R.layout.facebooknonauth, root);
			nonAuth.findViewById(R.id.login_button).setOnClickListener(facebook_login);
		}
	}

	private View.OnClickListener facebook_login = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With allowLoginUI true, the SDK may show its log-in screen; the callback redraws the
			// state each time it is called.
			Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					showState();
				}
			});
		}
	};

	private View.OnClickListener facebook_logout = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Session session = Session.getActiveSession();
			// With no active session, only the redraw happens and the log-in layout is shown.
			if (session != null)
				session.closeAndClearTokenInformation();
			showState();
		}
	};
}
