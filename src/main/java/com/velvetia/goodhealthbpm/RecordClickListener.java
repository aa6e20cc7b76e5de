/*
 * Base click listener that carries the row view and the PulseRecorder it was made for; subclasses
 * supply onClick.
 */
package com.velvetia.goodhealthbpm;

import android.view.View;

import com.velvetia.ble.PulseRecorder;

public abstract class RecordClickListener implements  View.OnClickListener {

    public View view;
    public PulseRecorder record;

    public RecordClickListener(View view, PulseRecorder record) {
        this.view = view;
        this.record = record;
    }

}
