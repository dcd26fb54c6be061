/*
 * First step of sign-up: it gathers name, postal code, email, password and terms consent, then
 * moves to AboutYourselfFragment with the new BeamAccount. Validation stops at the first failing
 * check and shows that check's dialog. The terms label is turned into two clickable spans that
 * open the terms of service or the privacy policy in WebActivity.
 */
package com.cyratia.imbeam.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyratia.imbeam.BeamApplication;
import com.cyratia.imbeam.R;
import com.cyratia.imbeam.WebActivity;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.BeamAccount;

public class CreateAccountFragment extends BeamFragment {
	
    public static CreateAccountFragment newInstance() {
        CreateAccountFragment fragment = new CreateAccountFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        View rootView = inflater.inflate(R.layout.join_1, null);
    	
	    Typeface font = ((BeamApplication)getActivity().getApplication()).getFont(BeamApplication.SCRIPT_FONT);
        ((TextView)rootView.findViewById(R.id.create_your_account)).setTypeface(font);
        
        // The new fragment replaces the activity's content view and is added to the back stack, so
        // back (or "previous" on the next screen) returns to this filled-in form.
        rootView.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BeamAccount account = accountFromEntry();
				if(account != null){
					getSherlockActivity().getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left, R.anim.slide_in_from_left,
                                R.anim.slide_out_to_right)
						.replace(android.R.id.content, AboutYourselfFragment.newInstance(account), "AboutYourselfFragment")
						.addToBackStack(null)
						.commit();
				}
			}
		});
        
        TextView agreeToTerms = (TextView) rootView.findViewById(R.id.terms_text);
        String termsString = agreeToTerms.getText().toString();
        String tos = getString(R.string.terms_of_service);
        String pp = getString(R.string.privacy_policy);
        SpannableString spannable = new SpannableString(termsString);
        int startIndex = termsString.indexOf(tos);
		int endIndex = startIndex + tos.length();
        spannable.setSpan(new InternalURLSpan(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Intent intent = new Intent(getSherlockActivity(), WebActivity.class);
						
						intent.setAction(WebActivity.ACTION_TERMS_OF_SERVICE);
						startActivity(intent);	
					}
				}), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		startIndex = termsString.indexOf(pp);
		endIndex = startIndex + pp.length();
		spannable.setSpan(new InternalURLSpan(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getSherlockActivity(), WebActivity.class);
						
						intent.setAction(WebActivity.ACTION_PRIVACY_POLICY);
						startActivity(intent);		
					}
				}), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        agreeToTerms.setText(spannable);
        // Without LinkMovementMethod the TextView would not send touches to the ClickableSpans,
        // and the links would do nothing.
        agreeToTerms.setMovementMethod(LinkMovementMethod.getInstance());
        agreeToTerms.setLinkTextColor(getResources().getColor(R.color.black));

        return rootView;
    }

	/**
	 * Returns a new account when every check passes; otherwise it shows one dialog and returns
	 * null. A value of -1 in error means no check has failed yet, so only the first failure sets
	 * the message.
	 */
	private BeamAccount accountFromEntry() {
		
		BeamAccount account = null;
		int title = -1;
		int error = -1;
		
		final String firstname = ((TextView)getView().findViewById(R.id.first_name)).getText().toString();
		final String lastname = ((TextView)getView().findViewById(R.id.last_name)).getText().toString();
		final String postalcode = ((TextView)getView().findViewById(R.id.postal)).getText().toString();
		final String email = ((TextView)getView().findViewById(R.id.email)).getText().toString();
		final String password = ((TextView)getView().findViewById(R.id.password)).getText().toString();
		final String confirmpassword = ((TextView)getView().findViewById(R.id.password_confirmation)).getText().toString();
		final boolean consumerAgree = ((CheckBox)getView().findViewById(R.id.term_checkbox)).isChecked();
		
		// Confirmation is not part of the required set; an empty confirmation is caught only by
		// the equality check below.
		if(isEmpty(email) || isEmpty(firstname) || isEmpty(lastname) || isEmpty(password) || isEmpty(postalcode)){
			title = R.string.you_forgot_something;
			error = R.string.required_fields;
		}
		
		// Runs only when all required fields are present; an empty email is reported as missing
		// rather than as invalid.
		if(error < 0 && !BeamTransport.isValidEmail(email)){
			title = R.string.somethings_not_right;
			error = R.string.email_not_valid;
		}
		
		if(error < 0 && !password.equals(confirmpassword)){
			title = R.string.somethings_not_right;
			error = R.string.passwords_dont_match;
		}
		
		if(error < 0 && !consumerAgree){
			title = R.string.make_it_official;
			error = R.string.must_agree_to_terms;
		}
		
		if(error < 0){
			account = new BeamAccount(firstname, lastname, postalcode, email, password);
		}
		
		if(account == null){
			getBeamActivity().showAlertDialog(title, error, R.string.ok, -1, null, null);
		}
		
		return account;
	}

	/**
	 * Counts only null or zero-length input as empty; a value made only of spaces passes.
	 */
	private boolean isEmpty(String string){
		return string == null || string.length() == 0;
	}
	
	/**
	 * A ClickableSpan that hands each click on the span to the given View listener, so each span
	 * can have its own action.
	 */
	public class InternalURLSpan extends ClickableSpan {
		View.OnClickListener mListener;
		
		public InternalURLSpan(View.OnClickListener listener){
			mListener = listener;
		}
		
		@Override
		public void onClick(View widget) {
			mListener.onClick(widget);
		}
	}
}
