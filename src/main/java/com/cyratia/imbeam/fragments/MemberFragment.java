/*
 * Shows a family member's profile: names, ancestor and descendant counts, spirit name, bio,
 * member-since year and photo. Each onResume resets the photo to a placeholder, shows progress and
 * runs a background task that fetches the member. Its post-execute step starts the image load and
 * broadcasts ACTION_PROFILE_LOADED with the member; the loader later broadcasts
 * ACTION_PHOTO_LOADED with the bitmap, or null when loading fails or is cancelled.
 * ProfileReceiver, registered in onCreateView and unregistered in onDestroyView, turns both
 * broadcasts into view updates and ignores them once getView returns null. Tapping a count or the
 * member's own photo pushes another fragment onto the current tab.
 */
package com.cyratia.imbeam.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyratia.imbeam.BeamApplication;
import com.cyratia.imbeam.R;
import com.cyratia.imbeam.tasks.BeamAsyncTask;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.FamilyMember;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.objectccode.persistentfragmenttabs.tabsframework.TabInfo;

import java.text.SimpleDateFormat;

public class MemberFragment extends BeamFragment
{
    /**
     * Local broadcast actions this fragment sends to itself so view updates go through
     * ProfileReceiver's getView check.
     */
    public static final String ACTION_PROFILE_LOADED = "Action.ProfileLoaded";
    public static final String ACTION_PHOTO_LOADED = "Action.ProfilePhotoLoaded";
    private static final String TAG = MemberFragment.class.getCanonicalName();

    private BroadcastReceiver profileReceiver;

    /**
     * Member shown; -1 without arguments. It is also compared with the signed-in account id to
     * decide whether the photo opens the large view.
     */
    private long memberId;

    public static Fragment newInstance(long memberId)
    {
        MemberFragment profileFragment = new MemberFragment();

        Bundle args = new Bundle();
        // Stored in the arguments bundle so a recreated fragment gets the same id back in
        // onCreate.
        args.putLong("memberId", memberId);
        profileFragment.setArguments(args);

        return profileFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        memberId = getArguments() != null ? getArguments().getLong("memberId") : -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // setup BroadcastReceiver to listen for updates
        profileReceiver = new ProfileReceiver();
        IntentFilter profileReceiverIntentFilter = new IntentFilter();
        profileReceiverIntentFilter.addAction(ACTION_PHOTO_LOADED);
        profileReceiverIntentFilter.addAction(ACTION_PROFILE_LOADED);
        // Registered before the layout is built; a later onResume load reaches this receiver once
        // the view exists.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(profileReceiver,
                profileReceiverIntentFilter);

        View view = inflater.inflate(R.layout.profile_fragment, null);
        TextView firstName = (TextView) view.findViewById(R.id.first_name);
        TextView middleName = (TextView) view.findViewById(R.id.middle_name);
        TextView lastName = (TextView) view.findViewById(R.id.last_name);
        BeamApplication app = (BeamApplication)getSherlockActivity().getApplication();
        // The roman font is applied to all three name fields, both here and whenever setupProfile
        // fills them.
        firstName.setTypeface(app.getFont(BeamApplication.ROMAN_FONT));
        middleName.setTypeface(app.getFont(BeamApplication.ROMAN_FONT));
        lastName.setTypeface(app.getFont(BeamApplication.ROMAN_FONT));
        // Asks the activity to rebuild its options menu for this screen.
        getBeamActivity().invalidateOptionsMenu();
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Pairs with the registration in onCreateView, so broadcasts stop once the layout is
        // destroyed.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(profileReceiver);
    }

    private void setupProfile(FamilyMember familyMember)
    {
        // Called only from ProfileReceiver after its getView null check, so view is non-null here.
        View view = getView();

        TextView firstName = (TextView) view.findViewById(R.id.first_name);
        TextView middleName = (TextView) view.findViewById(R.id.middle_name);
        TextView lastName = (TextView) view.findViewById(R.id.last_name);
        TextView ancestorCount = (TextView) view.findViewById(R.id.ancestor_count);
        TextView descendantCount = (TextView) view.findViewById(R.id.descendant_count);
        TextView spirit = (TextView) view.findViewById(R.id.spirit);
        TextView bio = (TextView) view.findViewById(R.id.bio);
        LinearLayout memberSinceContainer = (LinearLayout) view.findViewById(R.id.member_since_container);
        TextView memberSince = (TextView) view.findViewById(R.id.member_since);
        ImageView photo = (ImageView) view.findViewById(R.id.member_photo);

        // Members for whom isBeam is true get no member-since row or first divider; others show
        // only the four-digit year of getBeamday.
        if (familyMember.isBeam())
        {
            memberSinceContainer.setVisibility(View.GONE);
            view.findViewById(R.id.divider1).setVisibility(View.GONE);
        } else
        {
            memberSince.setText(new SimpleDateFormat("yyyy").format(familyMember.getBeamday()));
        }

        ancestorCount.setText(String.valueOf(familyMember.getAncestorsCount()));

        // When isFred is true, the descendant count shows the infinity sign instead of a number.
        if (familyMember.isFred())
        {
            descendantCount.setText("\u221e");
        } else
        {
            descendantCount.setText(String.valueOf(familyMember.getDescendantCount()));
        }

        // The name fields differ by case: isBeam members show first, middle and last names, hiding
        // the middle field when it is null or empty; others show the first name, the last name in
        // the middle field and the literal "Beam" last.
        if (familyMember.isBeam())
        {
            firstName.setText(familyMember.getFirstName());
            if (familyMember.getMiddleName() == null || familyMember.getMiddleName().length() == 0)
            {
                middleName.setVisibility(View.GONE);
            } else
            {
                middleName.setText(familyMember.getMiddleName());
            }
            lastName.setText(familyMember.getLastName());
        } else
        {
            firstName.setText(familyMember.getFirstName());
            middleName.setText(familyMember.getLastName());
            lastName.setText("Beam");
        }

        spirit.setText(familyMember.getSpiritName());
        bio.setText(familyMember.getBio());

        // Opens the ancestor tree for this member on the current tab's stack; the descendant
        // listener below does the same with the descendants relationship.
        ancestorCount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                TabInfo tabInfo = getTabStack().getCurrentTabInfo();
                getTabStack().pushFragment(tabInfo, MemberTreeFragment.newInstance(memberId,
                        MemberTreeFragment.Relationship.ANCESTORS));
            }
        });

        descendantCount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                TabInfo tabInfo = getTabStack().getCurrentTabInfo();
                getTabStack().pushFragment(tabInfo, MemberTreeFragment.newInstance(memberId,
                        MemberTreeFragment.Relationship.DECENDANTS));
            }
        });

        // The large-photo tap is wired only on the signed-in member's own profile while their
        // picture is "APPROVED" or "PENDING"; other profiles get no photo listener here.
        if (memberId == getBeamAccount().getId()
                && ("APPROVED".equals(getBeamAccount().getPictureState()) || "PENDING"
                .equals(getBeamAccount().getPictureState())))
        {
            photo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    TabInfo tabInfo = getTabStack().getCurrentTabInfo();
                    getTabStack().pushFragment(tabInfo, LargePhotoFragment.newInstance(memberId));
                }
            });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        loadFamilyMember();
    }

    /**
     * The placeholder and progress are reset first, so a photo from an earlier load does not show
     * while the new one is fetched.
     */
    private void loadFamilyMember()
    {
        ((ImageView) getView().findViewById(R.id.member_photo)).setImageResource(R.drawable.member_nophoto);
        getView().findViewById(R.id.image_progress).setVisibility(View.VISIBLE);

        new BeamAsyncTask<Void, FamilyMember>(this)
        {
            @Override
            protected FamilyMember handleDoInBackground(BeamTransport beamTransport, Void... params)
            {
                return beamTransport.getFamilyMember(memberId);
            }

            @Override
            protected void handlePostExecute(FamilyMember familyMember)
            {
                // Uses the large URL; the tap-through LargePhotoFragment loads the XLarge one.
                ImageLoader.getInstance().loadImage(familyMember.getImage().getLargeURL(), new ImageLoadingListener()
                {
                    @Override
                    public void onLoadingStarted(String imageUri, View view)
                    {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                    {
                        // No photo arrives, so the receiver hides the progress indicator and keeps
                        // the placeholder.
                        onLoadingComplete(imageUri, view, null);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
                    {
                        // The bitmap goes out as a broadcast extra instead of straight to the
                        // view, so the receiver's getView check guards the update.
                        Intent intent = new Intent(ACTION_PHOTO_LOADED);
                        intent.putExtra("photo", bitmap);
                        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view)
                    {
                        onLoadingComplete(imageUri, view, null);
                    }
                });

                // The profile broadcast is sent right after the image load is started; the
                // receiver handles the two broadcasts independently of their arrival order.
                Intent intent = new Intent(ACTION_PROFILE_LOADED);
                // Read back in ProfileReceiver with getSerializable and cast to FamilyMember.
                intent.putExtra("familyMember", familyMember);
                LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
            }
        }.execute((Void) null);
    }

    protected class ProfileReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A null view means the layout is gone, so late broadcasts are ignored.
            if (action != null && getView() != null)
            {
                if (action.equals(ACTION_PROFILE_LOADED))
                {
                    FamilyMember familyMember = (FamilyMember) intent.getExtras().getSerializable("familyMember");
                    setupProfile(familyMember);
                } else if (action.equals(ACTION_PHOTO_LOADED))
                {
                    ImageView imageView = ((ImageView) getView().findViewById(R.id.member_photo));
                    // Progress is hidden for every photo broadcast; a null bitmap from a failed or
                    // cancelled load leaves the placeholder set in loadFamilyMember.
                    getView().findViewById(R.id.image_progress).setVisibility(View.GONE);
                    Bitmap bitmap = intent.getExtras().getParcelable("photo");
                    if (bitmap != null)
                    {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }
}
