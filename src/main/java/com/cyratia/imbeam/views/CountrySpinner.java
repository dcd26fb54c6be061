package com.cyratia.imbeam.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.cyratia.imbeam.R;

/**
 * Spinner of country names; the selected item is the name.
 *
 */
public class CountrySpinner extends Spinner {

	public CountrySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.countries));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
	}

	/**
	 * Leaves the selection unchanged when the name is not in the list, or null.
	 */
	public void setSelectedCountry(String country) {
		for (int i = 0; i < getAdapter().getCount(); i++) {
			// The match is exact and case-sensitive; the first equal name wins.
			if (getAdapter().getItem(i).equals(country)) {
				setSelection(i);
				break;
			}
		}
	}
}
