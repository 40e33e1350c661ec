/*
 * Stand-in for Google Maps Android API v2 SupportMapFragment (renderer stand-in): a
 * support-v4 Fragment whose view is an empty frame and whose GoogleMap keeps the map's
 * contents in memory.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private FrameLayout frame;
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (frame == null)
			frame = new FrameLayout(inflater.getContext());
		return frame;
	}

	public GoogleMap getMap() {
		if (map == null) {
			if (frame == null)
				frame = new FrameLayout(getActivity());
			map = new GoogleMap(frame);
		}
		return map;
	}
}
