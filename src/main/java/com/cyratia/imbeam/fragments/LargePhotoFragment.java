/*
 * Shows one family member's photo at its extra-large size. The member id given to newInstance
 * travels through the fragment arguments and is read in onCreate. Each time the view is created, a
 * background task fetches that member and its post-execute step asks the image loader for the
 * XLarge URL. The listener shows the progress indicator while loading, hides it when loading ends
 * in any way, and places the bitmap in the photo view only on success.
 */
package com.cyratia.imbeam.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyratia.imbeam.R;
import com.cyratia.imbeam.tasks.BeamAsyncTask;
import com.cyratia.imbeam.transport.BeamTransport;
import com.cyratia.imbeam.transport.model.FamilyMember;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class LargePhotoFragment extends BeamFragment
{
    private static final String TAG = LargePhotoFragment.class.getCanonicalName();

    /**
     * Member whose photo is shown; -1 when the fragment was created without arguments.
     */
    private long memberId;

    public static LargePhotoFragment newInstance(long memberId)
    {
        LargePhotoFragment largePhotoFragment = new LargePhotoFragment();

        Bundle args = new Bundle();
        // Kept in the arguments bundle rather than only a field, so a fragment the framework
        // recreates can still read it in onCreate.
        args.putLong("memberId", memberId);
        largePhotoFragment.setArguments(args);

        return largePhotoFragment;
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
        super.onCreateView(inflater, container, savedInstanceState);

        // final so the loader callbacks, which run after this method returns, can find their views
        // in this layout.
        final View view = inflater.inflate(R.layout.large_photo, null);

        // The fetch restarts on every onCreateView, for example when the fragment comes back from
        // the tab back stack.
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
                // loadImage is not bound to a view, so each callback looks up the progress
                // indicator and photo in the captured layout instead of using loadingView.
                ImageLoader.getInstance().loadImage(familyMember.getImage().getXLargeURL(), new ImageLoadingListener()
                {
                    @Override
                    public void onLoadingStarted(String imageUri, View loadingView)
                    {
                        view.findViewById(R.id.image_progress).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View loadingView, FailReason failReason)
                    {
                        // The progress indicator goes and the placeholder photo stays.
                        view.findViewById(R.id.image_progress).setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View loadingView, Bitmap bitmap)
                    {
                        view.findViewById(R.id.image_progress).setVisibility(View.GONE);
                        ((ImageView) view.findViewById(R.id.member_photo)).setImageBitmap(bitmap);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View loadingView)
                    {
                        // A cancelled load is treated like a failure: progress hidden, placeholder
                        // kept.
                        view.findViewById(R.id.image_progress).setVisibility(View.GONE);
                    }
                });
            }
        }.execute((Void) null);

        return view;
    }
}
