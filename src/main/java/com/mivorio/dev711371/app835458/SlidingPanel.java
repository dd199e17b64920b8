/*
 * A LinearLayout that reads an animation duration from its styled attributes and loads a fade
 * animation when it is inflated. It also holds a listener that sets the panel to GONE when an
 * animation it is attached to ends. SavedState carries a single int through a Parcel alongside the
 * superclass state.
 */
package com.mivorio.dev711371.app835458;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;

    private Animation animation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout attributes are resolved against the SlidingPanel styleable with no default
        // style attribute and no default style resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the styleable; when the layout does not set it, the
        // duration falls back to 300.
        duration = a.getInt(0, 300);
        // The TypedArray must be recycled only after every value has been read from it.
        a.recycle();

        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // Hides the panel once the animation has finished.
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    /**
     * Holds one int so it can be written to a Parcel and restored together with the view state
     * from BaseSavedState.
     */
    static class SavedState extends BaseSavedState {
        int value;

        SavedState(Parcel in) {
            super(in);
            // Reads must follow the order of writeToParcel: the superclass state first, then the
            // int.
            value = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * Android requires a static CREATOR field to rebuild SavedState instances from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
