/*
 * Builds a launch screen whose four buttons push member screens onto the current tab's stack. One
 * button first runs a background search for a fixed address and then opens that member's
 * descendants. The other three use the signed-in account's id, read once when the view is built,
 * to open its ancestors, its descendants or its profile. Every push goes to the tab that was
 * current at creation.
 */
package com.cyratia.imbeam.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyratia.imbeam.R;
import com.cyratia.imbeam.tasks.BeamAsyncTask;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.FamilyMember;

import de.objectccode.persistentfragmenttabs.tabsframework.TabInfo;

public class ProfileLaunchFragment extends BeamFragment {

    public ProfileLaunchFragment() {
        // Required empty public constructor
    }

    public static ProfileLaunchFragment newInstance() {
        return new ProfileLaunchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Captured once and used by every click, so screens are pushed onto this tab even if a
        // different tab is current when a button is tapped.
        final TabInfo tab = getTabStack().getCurrentTabInfo();

        final View rootView = inflater.inflate(R.layout.tree_fragment, null);

        rootView.findViewById(R.id.the_beam_family).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search runs in the background because it calls the transport; the push waits
                // for its result in handlePostExecute.
                new BeamAsyncTask<Void, FamilyMember>(getSherlockActivity()) {
                    @Override
                    protected FamilyMember handleDoInBackground(BeamTransport beamTransport, Void... params) {
                        return beamTransport.search("root.member@example.com");
                    }

                    @Override
                    protected void handlePostExecute(FamilyMember familyMember) {
                        // The push only happens while isActive() holds. A result that arrives
                        // after that is dropped.
                        if (isActive()) {
                            getTabStack().pushFragment(tab, MemberTreeFragment.newInstance(
                                    familyMember.getId(), MemberTreeFragment.Relationship.DECENDANTS));
                        }
                    }
                }.execute((Void) null);
            }
        });

        // Read once per view, so the listeners below keep this id until the view is rebuilt.
        final long memberId = getBeamAccount().getId();

        rootView.findViewById(R.id.my_ancestors).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTabStack().pushFragment(tab, MemberTreeFragment.newInstance(memberId, MemberTreeFragment.Relationship.ANCESTORS));
            }
        });

        rootView.findViewById(R.id.my_descendants).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTabStack().pushFragment(tab, MemberTreeFragment.newInstance(memberId, MemberTreeFragment.Relationship.DECENDANTS));
            }
        });

        rootView.findViewById(R.id.my_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTabStack().pushFragment(tab, MemberFragment.newInstance(memberId));
            }
        });

        return rootView;
    }

}
