/*
 * Spinner listing businesses below a hint row. loadContents builds the adapter from a copy of the
 * list with null at index 0. The adapter shows that null as the spirits_business string and each
 * other entry by name. setSelectedId finds a business by id among the loaded rows, and since it
 * reads the adapter, loadContents must run first.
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
import com.cyratia.imbeam.transport.model.Business;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner of businesses with a hint entry at the top.
 *
 */
public class BusinessSpinner extends Spinner implements AdapterView.OnItemSelectedListener {
	
	public BusinessSpinner(Context context) {
		super(context);
	}
	
	public BusinessSpinner(Context context, int mode) {
		super(context, mode);
	}
	
	public BusinessSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BusinessSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public BusinessSpinner(Context context, AttributeSet attrs,
			int defStyle, int mode) {
		super(context, attrs, defStyle, mode);
	}
	
	public void loadContents(List<Business> businesses) {
		// Copying leaves the caller's list unchanged; with the hint row inserted at 0, business i
		// of the input appears at position i + 1.
		List<Business> businessesWithHint = new ArrayList<Business>(businesses);
		businessesWithHint.add(0, null);
		
		setAdapter(new BusinessAdapter(businessesWithHint));
	}
	
	public void setSelectedId(long id) {
		// Linear scan that skips null rows: for input [A with id 7, B with id 9] and id 9 it
		// selects position 2. When no id matches, the current selection stays as it was.
		for (int i = 0; i < getAdapter().getCount(); i ++) {
			Business business = (Business) getAdapter().getItem(i);
			
			if (business != null && business.getId() == id) {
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
	
	private class BusinessAdapter extends ArrayAdapter<Business> {
		
		public BusinessAdapter(List<Business> businesses) {
			super(BusinessSpinner.this.getContext(), android.R.layout.simple_spinner_item, businesses);
			
			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The cast requires the spinner's context to be an Activity; any other context
				// throws ClassCastException.
				convertView = ((Activity) getContext()).getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false);
			}
			
			Business business = getItem(position);
			
			// A null item, such as the hint row added in loadContents, shows the spirits_business
			// string instead of a name.
			if (business != null) {
				((TextView) convertView).setText(business.getName());
			} else {
				((TextView) convertView).setText(getContext().getResources().getString(R.string.spirits_business));
			}
			
			return convertView;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ((Activity) getContext()).getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
			}
			
			Business business = getItem(position);
			
			if (business != null) {
				((TextView) convertView).setText(business.getName());
			} else {
				((TextView) convertView).setText(getContext().getResources().getString(R.string.spirits_business));
			}
			return convertView;
		}
		
	}
	
}
