/*
 * A swipeable tour made of a ViewFlipper of frames, a row of dot views marking the current frame,
 * and left and right arrows. Touches on the root view go to a GestureDetector. A fling pages back
 * or forward unless the flipper is already at that end. When a slide-in animation ends, its
 * listener calls setDots, and onResume calls it as well, so the dots and arrows follow the frame
 * on screen. The frame index is saved in instance state and restored when the view is rebuilt.
 */
package com.cyratia.imbeam.fragments;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.cyratia.imbeam.R;

public class TourFragment extends BeamFragment implements  GestureDetector.OnGestureListener,
        View.OnTouchListener {

    /**
     * Set in onCreateView; onFling, the flip methods and onSaveInstanceState all read it, so they
     * need a created view.
     */
    private ViewFlipper viewFlipper;
    private GestureDetector gestureDetector;
    private TourAnimationListener animationListener;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance in onCreate and reused across view rebuilds; this
        // fragment is its gesture listener.
        gestureDetector = new GestureDetector(getActivity(), this);
        animationListener = new TourAnimationListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tour_fragment, container, false);
        rootView.setOnTouchListener(this);

        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.flipper);

        if (savedInstanceState != null) {
            // Restores the frame stored under the same "currentFrame" key that onSaveInstanceState
            // writes.
            viewFlipper.setDisplayedChild(savedInstanceState.getInt("currentFrame"));
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putInt("currentFrame", viewFlipper.getDisplayedChild());
        super.onSaveInstanceState(bundle);
    }
    
    public void onResume() {
        super.onResume();
        setDots();
    }

    /**
     * Maps the frame index to a dot by adding 1, because dot child 0 and the last dot child are
     * separators. Example: with 5 frames and 7 dot children, frame 0 enables dot 1 and hides the
     * left arrow, and frame 4 gives activeFrame 5 = 7 - 2, which hides the right arrow.
     */
    public void setDots() {
        ViewFlipper viewFlipper = (ViewFlipper) rootView.findViewById(R.id.flipper);

        /* the first "dot" is a demarcation between arrows and bullets--do not select it.  */
        int activeFrame = viewFlipper.getDisplayedChild() + 1;

        LinearLayout flipperDots = (LinearLayout) rootView.findViewById(R.id.flipper_dots);

        /* the first (after title) and last "dots" are demarcation between arrows and bullets--do not select it.  */
        for(int x = 1; x < flipperDots.getChildCount() - 1; x++) {
            View v = flipperDots.getChildAt(x);
            // Exactly one dot in the loop range is enabled at a time; the enabled state marks the
            // current frame.
            if (x == activeFrame) {
                v.setEnabled(true);
            } else {
                v.setEnabled(false);
            }
        }

        if (activeFrame == 1) {
            rootView.findViewById(R.id.left_arrow).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.left_arrow).setVisibility(View.VISIBLE);
        }

        // The last real dot index is childCount - 2, so this hides the right arrow on the last
        // frame when there are two more dot children than frames.
        if (activeFrame == flipperDots.getChildCount() - 2) {
            rootView.findViewById(R.id.right_arrow).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.right_arrow).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns whatever the detector returns. Because onDown returns true, the down event is
     * consumed and the rest of the gesture reaches the detector, which is what lets it detect
     * flings.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent);
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A finger moving right shows the previous frame and a finger moving left shows the next.
        // The end checks stop the flipper from wrapping around, for example from frame 0 to the
        // last frame.
        if (e1.getRawX() < e2.getRawX())  {
            if (viewFlipper.getDisplayedChild() != 0) {
                flipRight();
            }
        } else {
            if (viewFlipper.getDisplayedChild() != (viewFlipper.getChildCount() - 1)) {
                flipLeft();
            }
        }
        // The fling is reported as consumed even when no flip happens at an end.
        return true;
    }

    /**
     * The listener is attached again on every flip because setInAnimation loads a new Animation
     * each time. Without it, setDots would not run when the slide ends.
     */
    public void flipRight() {
        viewFlipper.setInAnimation(getSherlockActivity(), R.anim.slide_in_from_left);
        viewFlipper.setOutAnimation(getSherlockActivity(), R.anim.slide_out_to_right);
        viewFlipper.getInAnimation().setAnimationListener(animationListener);
        viewFlipper.showPrevious();
    }

    public void flipLeft() {
        viewFlipper.setInAnimation(getSherlockActivity(), R.anim.slide_in_from_right);
        viewFlipper.setOutAnimation(getSherlockActivity(), R.anim.slide_out_to_left);
        viewFlipper.getInAnimation().setAnimationListener(animationListener);
        viewFlipper.showNext();
    }

    /**
     * Must return true; otherwise the detector ignores the rest of the gesture and onFling never
     * fires.
     */
    public boolean onDown(MotionEvent e) {
        return true;
    }

    public void onShowPress(MotionEvent e) {
        // do nothing
    }

    public boolean onSingleTapUp(MotionEvent e) {
        // do nothing
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // do nothing
        return false;
    }

    public void onLongPress(MotionEvent e) {
        // do nothing
    }

    /**
     * Only onAnimationEnd acts: it refreshes the dots and arrows once the incoming frame has
     * finished sliding in.
     */
    private class TourAnimationListener implements Animation.AnimationListener {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            setDots();
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }
}
