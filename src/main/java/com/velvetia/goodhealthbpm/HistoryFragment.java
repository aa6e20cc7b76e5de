/*
 * Gives the history page its view by inflating one layout; the fragment holds no state of its own,
 * so nothing needs saving or restoring.
 */
package com.velvetia.goodhealthbpm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HistoryFragment extends android.support.v4.app.Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated unattached; the fragment manager adds the returned view to the container.
        return inflater.inflate(R.layout.fragment_history, container, false);
    }
}
