/*
 * Spinner listing spirits below a hint row. loadContents copies the list, puts null at index 0 and
 * installs the adapter. The adapter shows that null as the favorite_spirit string and every other
 * row by spirit name. setSelectedId searches the adapter, so it only works after loadContents.
 */
package com.cyratia.imbeam.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyratia.imbeam.R;
import com.cyratia.imbeam.transport.model.Spirit;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner of spirits with a hint entry at the top.
 *
 */
public class SpiritSpinner extends Spinner implements AdapterView.OnItemSelectedListener {

	public SpiritSpinner(Context context) {
		super(context);
	}

	public SpiritSpinner(Context context, int mode) {
		super(context, mode);
	}

	public SpiritSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpiritSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SpiritSpinner(Context context, AttributeSet attrs,
			int defStyle, int mode) {
		super(context, attrs, defStyle, mode);
	}

	public void loadContents(List<Spirit> spirits) {
		// Working on a copy keeps the caller's list untouched; the leading null shifts every
		// spirit down one position.
		List<Spirit> spiritsWithHint = new ArrayList<Spirit>(spirits);
		spiritsWithHint.add(0, null);

		setAdapter(new SpiritAdapter(spiritsWithHint));
	}

	public void setSelectedId(long id) {
		// Skips null rows and stops at the first id match: for input [X with id 3, Y with id 5]
		// and id 3 it selects position 1. With no match, nothing changes.
		for (int i = 0; i < getAdapter().getCount(); i ++) {
			Spirit spirit = (Spirit) getAdapter().getItem(i);

			if (spirit != null && spirit.getId() == id) {
				setSelection(i);
				break;
			}
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	private class SpiritAdapter extends ArrayAdapter<Spirit> {

		public SpiritAdapter(List<Spirit> spirits) {
			super(SpiritSpinner.this.getContext(), android.R.layout.simple_spinner_item, spirits);

			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// Inflating through the cast requires an Activity context; any other context
				// throws ClassCastException.
				convertView = ((Activity) getContext()).getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
			}

			Spirit spirit = getItem(position);

			// Null rows, including the hint row at 0, show the favorite_spirit string instead of a
			// name.
			if (spirit != null) {
				((TextView) convertView).setText(spirit.getName());
			} else {
				((TextView) convertView).setText(getContext().getResources().getString(R.string.favorite_spirit));
			}

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = ((Activity) getContext()).getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			}

			Spirit spirit = getItem(position);

			if (spirit != null) {
				((TextView) convertView).setText(spirit.getName());
			} else {
				((TextView) convertView).setText(getContext().getResources().getString(R.string.favorite_spirit));
			}

			return convertView;
		}
		
	}

}
