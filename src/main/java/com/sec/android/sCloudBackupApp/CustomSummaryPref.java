/*
 * Shows a preference row with its own summary layout and, each time the row view is bound,
 * attaches a long-click listener to its parent layout that returns false.
 */
package com.sec.android.sCloudBackupApp;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class CustomSummaryPref extends Preference {

	private View linearLayout;

	public CustomSummaryPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setLayoutResource(R.layout.auto_backup_summary_layout);

	}

	public CustomSummaryPref(Context context) {
		// Same layout as a preference inflated from XML.
		this(context, null);

	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	protected void onBindView(View view) {
		super.onBindView(view);

		linearLayout = (LinearLayout) view.findViewById(R.id.linearLayoutParent);
		linearLayout.setOnLongClickListener(onLongClickListener);

	}

	View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {

			// Returning false leaves the long click unconsumed, so the system may still handle it
			// and this listener adds no long-press behaviour.
			return false;
		}
	};

}
