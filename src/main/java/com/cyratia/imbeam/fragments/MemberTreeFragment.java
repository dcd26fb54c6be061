/*
 * onCreate reads the member id and the relationship from the arguments. The view's adapter is
 * built over the fragment's own members list, so appending to that list and calling
 * notifyDataSetChanged shows new rows. loadNextPage is gated by the loading and lastPageLoaded
 * flags. It is first called from onCreateView, and afterwards from the scroll listener once a page
 * has arrived. Each background call fetches either the whole ancestor list or descendant page
 * loadedPages + 1, and the result is appended on the main thread.
 */
package com.cyratia.imbeam.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyratia.imbeam.R;
import com.cyratia.imbeam.tasks.BeamAsyncTask;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.FamilyMember;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A member's ancestors, or descendants loaded page by page as the list scrolls; tapping one shows
 * that member's profile on the same tab.
 */
public class MemberTreeFragment extends BeamFragment {

    public enum Relationship { ANCESTORS, DECENDANTS }

    private long memberId;
    private Relationship relationship;
    /**
     * This is the adapter's backing list, so rows are added only by changing this list and then
     * notifying the adapter.
     */
    private List<FamilyMember> members = new ArrayList<FamilyMember>();
    private MemberAdapter adapter;
    /**
     * Counts the responses received so far. Descendant pages are therefore requested from 1
     * upward. A value of 0 also keeps the scroll listener from asking for a page before the first
     * one arrives.
     */
    private int loadedPages;
    /**
     * True while a request is in flight. onScroll fires many times during one scroll, and this
     * flag stops those calls from starting duplicate requests for the same page.
     */
    private boolean loading;
    private boolean lastPageLoaded;

    public static MemberTreeFragment newInstance(long memberId, Relationship relationship) {
        MemberTreeFragment fragment = new MemberTreeFragment();

        Bundle args = new Bundle();
        args.putLong("memberId", memberId);
        args.putSerializable("relationship", relationship);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        memberId = getArguments().getLong("memberId");
        relationship = (Relationship) getArguments().getSerializable("relationship");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.member_tree, null);
        ((TextView) rootView.findViewById(R.id.tree_title)).setText(
                relationship == Relationship.ANCESTORS ? R.string.ancestors : R.string.descendants);

        adapter = new MemberAdapter();
        ListView list = (ListView) rootView.findViewById(R.id.member_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes members directly because the list has no header rows. The
                // profile is pushed onto the current tab's stack.
                getTabStack().pushFragment(getTabStack().getCurrentTabInfo(),
                        MemberFragment.newInstance(members.get(position).getId()));
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is asked for once the last loaded member scrolls into view.
                if (loadedPages > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadNextPage();
                }
            }
        });

        // The fields belong to the fragment, not the view, so a rebuilt view that still has its
        // pages does not fetch them again.
        if (loadedPages == 0) {
            loadNextPage();
        }

        return rootView;
    }

    private void loadNextPage() {
        if (loading || lastPageLoaded) {
            return;
        }
        loading = true;

        new BeamAsyncTask<Void, List<FamilyMember>>(this) {
            @Override
            protected List<FamilyMember> handleDoInBackground(BeamTransport beamTransport, Void... params) {
                if (relationship == Relationship.ANCESTORS) {
                    return beamTransport.getAncestors(memberId);
                }
                // loadedPages is not changed until handlePostExecute runs. The loading flag keeps
                // a second request from starting meanwhile, so the page number read here is
                // stable.
                return beamTransport.getDescendants(memberId, loadedPages + 1);
            }

            @Override
            protected void handlePostExecute(List<FamilyMember> result) {
                loading = false;
                // Example: after the first descendant page arrives, loadedPages becomes 1 and the
                // next request asks for page 2.
                loadedPages++;
                // Ancestors come in one list; descendants end with an empty page.
                lastPageLoaded = relationship == Relationship.ANCESTORS || result.isEmpty();
                members.addAll(result);
                adapter.notifyDataSetChanged();
            }
        }.execute((Void) null);
    }

    private class MemberAdapter extends ArrayAdapter<FamilyMember> {

        public MemberAdapter() {
            // Passing members makes the adapter read and show this same list.
            super(getActivity(), R.layout.member_tree_item, members);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and only missing rows are inflated.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.member_tree_item, parent, false);
            }

            FamilyMember member = getItem(position);
            ((TextView) convertView.findViewById(R.id.member_name)).setText(
                    member.getFullFirstName() + " " + member.getLastName());

            ImageView photo = (ImageView) convertView.findViewById(R.id.member_photo);
            // The placeholder is set first, so a recycled row does not keep the previous member's
            // photo while the new one loads, or when this member has no small image.
            photo.setImageResource(R.drawable.member_nophoto);
            if (member.getImage() != null && member.getImage().getSmallURL() != null) {
                ImageLoader.getInstance().displayImage(member.getImage().getSmallURL(), photo);
            }

            return convertView;
        }
    }
}
