/*
 * Shows a list of BackupDetails as rows with a device name, a date and a radio button, and allows
 * one selected row at a time. Selection lives in two places: each element's checked flag and
 * prevpos. A row click moves the flag from prevpos to the clicked element, then
 * notifyDataSetChanged makes getView redraw every radio button from those flags.
 */
package com.sec.android.sCloudBackupApp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class BackupDetailListAdapter extends BaseAdapter {
    private Context ctxt;
    private List<BackupDetails> elements;
    /**
     * Index of the currently checked element; -1 means none is checked yet.
     */
    private int prevpos = -1;
    private MetaManager mMetaManager;

    public BackupDetailListAdapter(List<BackupDetails> elements, Context ctxt) {
        this.elements = elements;
        this.ctxt = ctxt;
        mMetaManager = MetaManager.create(ctxt);
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    public int getCurPosition() {
        return prevpos;
    }

    /**
     * Sets only the index and leaves the flags alone, so the element at pos should already be
     * checked, because the next click clears whatever sits at prevpos.
     */
    public void setFocusPosition(int pos) {
        prevpos = pos;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int pos = position;
        BackupDetails device = (BackupDetails) elements.get(position);

        RelativeLayout rowLayout;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(ctxt);
            rowLayout = (RelativeLayout) inflater.inflate(R.layout.devicedetaillist, null);
        } else {
            rowLayout = (RelativeLayout) convertView;
        }
        rowLayout.setClickable(true);
        TextView devicename = (TextView) rowLayout.findViewById(R.id.devicename);

        TextView date = (TextView) rowLayout.findViewById(R.id.date);
        RadioButton rdbtn = (RadioButton) rowLayout.findViewById(R.id.radiobttn);
        // The button ignores touches so that the row's listener handles every click.
        rdbtn.setClickable(false);
        rdbtn.setTag(device);
        rowLayout.setTag(rdbtn);
        // A new listener is bound on each call, so a recycled row always holds the position it now
        // shows.
        rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prevpos >= 0) {
                    ((BackupDetails)elements.get(prevpos)).setItemChecked(false);
                }
                ((BackupDetails)elements.get(pos)).setItemChecked(true);
                prevpos = pos;
                BackupDetailListAdapter.this.notifyDataSetChanged();
            }
        });

        devicename.setText(device.deviceName());
        // Long.parseLong throws NumberFormatException when the timestamp is null or not numeric.
        date.setText(mMetaManager.getDateStringFromTimeSpan(Long.parseLong(device.getTimestamp())));
        rdbtn.setChecked(device.isItemChecked());

        return rowLayout;
    }
}
