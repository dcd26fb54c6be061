/*
 * Shows the invite-your-friends screen and lets the signed-in member share an invitation link by
 * Facebook, Twitter or email. Each onResume runs a background task that looks up the account and,
 * only when its picture state is "APPROVED", also fetches an invitation; the result picks the
 * message and whether the sharing buttons appear. A button tap builds a share from the invitation
 * URL and the account label's photo URL, then either starts it or, while the sharing policy is
 * unagreed, parks it in pendingShare and shows the policy dialog. The dialog choices and share
 * completion come back as local broadcasts to GrowReceiver, which stays registered from
 * onCreateView until onDestroyView.
 */
package com.cyratia.imbeam.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyratia.imbeam.BeamApplication;
import com.cyratia.imbeam.R;
import com.cyratia.imbeam.sharing.EmailShare;
import com.cyratia.imbeam.sharing.FacebookShare;
import com.cyratia.imbeam.sharing.Shareable;
import com.cyratia.imbeam.sharing.TwitterShare;
import com.cyratia.imbeam.tasks.BeamAsyncTask;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.BeamAccount;
import com.cyratia.imbeam.transport.model.Invitation;

public class GrowFamilyFragment extends BeamFragment
{
    /**
     * Actions the policy dialog broadcasts for its two buttons; GrowReceiver's filter listens for
     * both.
     */
    public static final String ACTION_POLICY_AGREE = "Action.Agree";
    public static final String ACTION_POLICY_DISAGREE = "Action.Disagree";
    /**
     * Shared-preferences key set to true once the user agrees to the sharing policy; a missing key
     * reads as false, so the dialog shows until then.
     */
    public static final String SHARING_DISCLAIMER_AGREED_PREF = "sharingDisclaimerAgreed";

    private BroadcastReceiver growReceiver;

    private Invitation invitation;

    private TextView shareMessage;
    private TextView trademarkMessage;
    private View sharingButtons;

    /**
     * Share built while the policy was still unagreed; GrowReceiver starts it when the agree
     * action arrives.
     */
    private Shareable pendingShare;

    public static GrowFamilyFragment newInstance()
    {
        return new GrowFamilyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Registered on the application context's local broadcast manager; onDestroyView
        // unregisters this same instance, so each created view has exactly one live receiver.
        growReceiver = new GrowReceiver();
        IntentFilter growIntentFilter = new IntentFilter();
        growIntentFilter.addAction(ACTION_POLICY_AGREE);
        growIntentFilter.addAction(ACTION_POLICY_DISAGREE);
        growIntentFilter.addAction(Shareable.ACTION_SHARE_FINISHED);
        // The share-finished action is included so the busy state set by a button tap is cleared
        // when any share completes.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(growReceiver,
                growIntentFilter);

        View view = inflater.inflate(R.layout.grow_fragment, null);

        sharingButtons = view.findViewById(R.id.sharing_buttons);
        shareMessage = (TextView) view.findViewById(R.id.share_message);
        trademarkMessage = (TextView) view.findViewById(R.id.trademark);

        view.findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // invitation is filled by the onResume task only for an "APPROVED" picture, the
                // one state in which this fragment makes the sharing buttons visible.
                String shareMessage = String.format(getString(R.string.facebook_share_message), invitation.getUrl());
                String photoUrl = getBeamAccount().getLabel().getUrl();

                FacebookShare shareable = new FacebookShare(getActivity(), shareMessage, photoUrl);
                // setBusy(true) is undone only by the share-finished broadcast; without agreement
                // nothing starts yet and the share waits in pendingShare.
                if (disclaimerAgreed())
                {
                    setBusy(true);
                    shareable.share();
                } else
                {
                    pendingShare = shareable;
                    showDisclaimer();
                }
            }
        });
        view.findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same agree-or-defer flow as the Facebook button, with the Twitter message
                // string.
                String shareMessage = String.format(getString(R.string.twitter_share_message), invitation.getUrl());
                String photoUrl = getBeamAccount().getLabel().getUrl();

                TwitterShare shareable = new TwitterShare(getActivity(), shareMessage, photoUrl);
                if (disclaimerAgreed())
                {
                    setBusy(true);
                    shareable.share();
                } else
                {
                    pendingShare = shareable;
                    showDisclaimer();
                }
            }
        });
        view.findViewById(R.id.email).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same agree-or-defer flow again, with the email message string.
                String shareMessage = String.format(getString(R.string.email_share_message), invitation.getUrl());
                String photoUrl = getBeamAccount().getLabel().getUrl();

                EmailShare shareable = new EmailShare(getActivity(), shareMessage, photoUrl);
                if (disclaimerAgreed())
                {
                    setBusy(true);
                    shareable.share();
                } else
                {
                    pendingShare = shareable;
                    showDisclaimer();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Without this, the receiver would keep getting broadcasts and touching views after the
        // layout is gone.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(growReceiver);
    }

    public void showDisclaimer()
    {
        // The disagree label is paired with ACTION_POLICY_DISAGREE and the agree label with
        // ACTION_POLICY_AGREE, in the same order, so GrowReceiver can tell the choices apart.
        getBeamActivity().showAlertDialog(R.string.sharing_policy, R.string.sharing_policy_message,
                R.string.disagree, R.string.agree, ACTION_POLICY_DISAGREE, ACTION_POLICY_AGREE);
    }

    private boolean disclaimerAgreed()
    {
        return BeamApplication.getSharedPreferences(getActivity()).getBoolean(SHARING_DISCLAIMER_AGREED_PREF, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, so a picture approved elsewhere changes this screen when the user
        // returns.
        new BeamAsyncTask<Void, BeamAccount>(this.getBeamActivity())
        {
            @Override
            protected BeamAccount handleDoInBackground(BeamTransport beamTransport, Void... params)
            {
                // Only the id comes from the cached account; the freshly looked-up account
                // replaces it in handlePostExecute.
                long memberId = getBeamAccount().getId();
                BeamAccount account = beamTransport.lookupAccount(memberId);

                // The invitation is fetched only for an approved picture; otherwise the field
                // keeps its earlier value.
                if ("APPROVED".equals(account.getPictureState()))
                {
                    invitation = beamTransport.getInvitation();
                }

                return account;
            }

            @Override
            protected void handlePostExecute(BeamAccount beamAccount)
            {
                // The task can finish after the fragment stops being active; then nothing is
                // updated, not even the activity's account.
                if (isActive())
                {
                    getBeamActivity().setBeamAccount(beamAccount);

                    // States other than these four leave the message and buttons unchanged, and
                    // only the approved branch touches the trademark text.
                    if ("APPROVED".equals(beamAccount.getPictureState()))
                    {
                        shareMessage.setText(R.string.invite_your_friends);
                        trademarkMessage.setVisibility(View.VISIBLE);
                        sharingButtons.setVisibility(View.VISIBLE);
                    } else if ("PENDING".equals(beamAccount.getPictureState()))
                    {
                        shareMessage.setText(R.string.sharing_image_not_approved);
                        sharingButtons.setVisibility(View.GONE);
                    } else if ("NO_PHOTO".equals(beamAccount.getPictureState())
                            || "REJECTED".equals(beamAccount.getPictureState()))
                    {
                        shareMessage.setText(R.string.sharing_image_no_photo);
                        sharingButtons.setVisibility(View.GONE);
                    }
                }
            }
        }.execute((Void) null);
    }

    /**
     * Handles the policy dialog result and share completion for this fragment.
     */
    protected class GrowReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts arriving while the fragment is not active are dropped, so an agreement or
            // share-finished sent then has no effect here.
            if (action != null && isActive())
            {
                if (action.equals(ACTION_POLICY_AGREE))
                {
                    // commit() writes synchronously, so the agreement is stored before the
                    // deferred share starts.
                    BeamApplication.getSharedPreferences(getActivity()).edit()
                            .putBoolean(SHARING_DISCLAIMER_AGREED_PREF, true).commit();
                    pendingShare.share();
                } else if (action.equals(ACTION_POLICY_DISAGREE))
                {
                    // do nothing : just stay in current page
                } else if (action.equals(Shareable.ACTION_SHARE_FINISHED))
                {
                    // Busy is cleared first; a "message" extra, when present, is shown in an
                    // untitled dialog with only an OK button and no broadcast actions.
                    setBusy(false);

                    String message = intent.getExtras().getString("message");
                    if (message != null)
                    {
                        getBeamActivity().showAlertDialog("", message, getString(R.string.ok), null, null, null);
                    }
                }
            }
        }
    }
}
