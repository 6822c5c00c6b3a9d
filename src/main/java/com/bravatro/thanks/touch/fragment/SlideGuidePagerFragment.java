/*
 * Builds one guide page by inflating a layout, binding its five views and filling them from
 * resource ids held in fields. setImageResourceId only stores those ids, so it has to run before
 * onCreateView for a newly created page. A page the system recreates gets them instead from the
 * bundle that onSaveInstanceState writes. The same keys and array order connect
 * onSaveInstanceState and the restore step.
 */
package com.bravatro.thanks.touch.fragment;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.animation.Animator;

/**
 * One page of the slide guide. Its images, texts and arrow flag come from setImageResourceId, or
 * from the saved state of a recreated page, and are applied only when the view is built.
 */
public class SlideGuidePagerFragment extends Fragment {

    private ImageView   mImageViewIcon;
    private ImageView   mImageViewMockup;
    private TextView    mTextViewText01;
    private TextView    mTextViewText02;
    private ImageView   mImageViewRightArrow;

    /**
     * These stay 0 until setImageResourceId runs or saved state restores them.
     */
    private int mIconResId;
    private int mMockupResId;
    private int mTextId01;
    private int mTextId02;
    private boolean mIsShowRightArrow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_slide_guide, container, false);

        // A page the system recreates gets its ids back from its saved state.
        if (savedInstanceState != null) {
            // The array order is icon, mockup, text 1, text 2, the same order onSaveInstanceState
            // writes under "res_ids".
            int[] ids = savedInstanceState.getIntArray("res_ids");
            setImageResourceId(savedInstanceState.getBoolean("show_right_arrow"), ids[0], ids[1], ids[2], ids[3]);
        }

        mImageViewIcon      = (ImageView) rootView.findViewById(R.id.image_view_icon);
        mImageViewMockup    = (ImageView) rootView.findViewById(R.id.image_view_mockup);
        mTextViewText01     = (TextView) rootView.findViewById(R.id.text_view_text1);
        mTextViewText02     = (TextView) rootView.findViewById(R.id.text_view_text2);
        mImageViewRightArrow = (ImageView) rootView.findViewById(R.id.image_view_right_arrow);

        if (mIsShowRightArrow) {
            // nudge the arrow 30px to the right, repeating forever
            Animator anim = new Animator(0, null);
            // The end point is the start shifted 30 on x only, so a start of (12, 40) gives an end
            // of (42, 40).
            Point startPos = new Point((int)mImageViewRightArrow.getX(), (int)mImageViewRightArrow.getY());
            Point endPos = new Point(startPos.x + 30, startPos.y);
            anim.moving(mImageViewRightArrow, 600L, startPos, endPos, 200L, Animation.INFINITE);
        }
        else {
            // INVISIBLE hides the arrow but keeps its space in the layout, unlike GONE.
            mImageViewRightArrow.setVisibility(View.INVISIBLE) ;
        }


        // These run after the restore step, so a recreated page shows the same images and texts it
        // had before.
        mImageViewIcon      .setImageResource(mIconResId);
        mImageViewMockup    .setImageResource(mMockupResId);
        mTextViewText01     .setText(mTextId01);
        mTextViewText02     .setText(mTextId02);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Changing this order requires the same change to the ids[0..3] unpacking in onCreateView.
        outState.putIntArray("res_ids", new int[] {mIconResId, mMockupResId, mTextId01, mTextId02});
        outState.putBoolean("show_right_arrow", mIsShowRightArrow);
    }

    /**
     * Only the fields change and no view is touched, so a call made after onCreateView shows up
     * only when the view is built again.
     */
    public void setImageResourceId(boolean isShowRightArrow, int iconResId, int mockupResId, int textId01, int textId02) {
        mIconResId      = iconResId;
        mMockupResId    = mockupResId;
        mTextId01       = textId01;
        mTextId02       = textId02;
        mIsShowRightArrow = isShowRightArrow;
    }
}
