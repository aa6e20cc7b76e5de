/*
 * Shows PulseRecorder entries as list rows. getView inflates record_item_view only when no
 * recycled row is given. bindRecord then fills the time, systolic, diastolic and pulse texts and a
 * status icon. bindRecordWithClick makes the row's content report its record to the hosting
 * BleListener when tapped.
 */
package com.velvetia.goodhealthbpm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvetia.ble.BleListener;
import com.velvetia.ble.PulseRecorder;

import java.util.List;

public class RecordListAdapter extends ArrayAdapter<PulseRecorder> {
    private Context context;
    private List<PulseRecorder> items;
    private BleListener listener;


    public RecordListAdapter(Context context, List<PulseRecorder> objects) {
        super(context, 0, objects);
        this.context = context;
        this.items = objects;

        // Only a context that implements BleListener receives clicks; otherwise listener stays
        // null and taps do nothing.
        if (context instanceof BleListener) {
            this.listener = ((BleListener) context);
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    public void bindRecord(View view, PulseRecorder pulseRecorder) {
        TextView txtSystolic = ((TextView) view.findViewById(R.id.txt_rec_systolic));
        TextView txtDiastolic = ((TextView) view.findViewById(R.id.txt_rec_diastolic));
        TextView txtHeartPulse = ((TextView) view.findViewById(R.id.txt_rec_heart_rate));
        TextView txtTime = ((TextView) view.findViewById(R.id.txt_rec_time));

        ImageView imgStatus = ((ImageView) view.findViewById(R.id.img_rec_status));

        txtTime.setText(pulseRecorder.getFormattedTime());
        txtSystolic.setText(Integer.toString(pulseRecorder.getSystolic()));
        txtDiastolic.setText(Integer.toString(pulseRecorder.getDiastolic()));
        txtHeartPulse.setText(Integer.toString(pulseRecorder.getPulseRate()));
        // A total score above 60 shows the warning icon; exactly 60 still shows the ok icon.
        imgStatus.setImageResource(pulseRecorder.getTotalScore() > 60 ? R.mipmap.ic_rec_warnning
                : R.mipmap.ic_rec_ok);

    }

    public void bindRecordWithClick(View view, final PulseRecorder pulseRecorder, boolean clickable) {
        bindRecord(view, pulseRecorder);
        if (clickable){
            LinearLayout linearLayout = ((LinearLayout) view.findViewById(R.id.item_rec_content));
            final int count = linearLayout.getChildCount();

            // A new listener is made on every bind, so a recycled row reports the record bound to
            // it now, not one it showed earlier.
            RecordClickListener clickListener = new RecordClickListener(view, pulseRecorder) {
                @Override
                public void onClick(View v) {
                    if (listener != null){
                        listener.onRecordReceived(pulseRecorder);
                    }
                }
            };

            // The listener goes on each direct child of item_rec_content, not on the row itself or
            // on deeper descendants.
            for (int i = 0; i < count; i++) {
                View v = linearLayout.getChildAt(i);
                v.setOnClickListener(clickListener);
            }
        }
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PulseRecorder pulseRecorder = getItem(position);
        if (convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.record_item_view, parent, false);
        }

        // A null item is returned without binding.
        if (pulseRecorder != null) {
            bindRecordWithClick(convertView, pulseRecorder, true);
        }

        return convertView;
    }
}
