/*
 * Shows a four-page swipe guide with a row of four dot indicators under it, and ends by opening
 * ThanksMsgActivity. Each page is built from parallel lists of icon, mockup and two text resource
 * ids. onCreate fills the lists, attaches the pager adapter and registers this activity as the
 * page listener. onPageSelected then moves the red dot, and on the last page it swaps the dots for
 * the start layout. onClickStart stores true under "show_guide" through ConfigAdapter before
 * leaving, and Flurry and EasyTracker sessions open in onStart and close in onStop.
 */
package com.bravatro.thanks.touch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.bravatro.thanks.touch.R;
import com.bravatro.thanks.touch.db.ConfigAdapter;
import com.bravatro.thanks.touch.fragment.SlideGuidePagerFragment;

import java.util.ArrayList;

public class SlideGuideActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    /**
     * The four resource lists are index-aligned: entry n of each one feeds page n, so they must
     * keep the same length and order. The size of mIconResIds also decides which page counts as
     * the last one in onPageSelected.
     */
    private ArrayList<Integer> mIconResIds;
    private ArrayList<Integer> mMockupResIds;
    private ArrayList<Integer> mText01IdList;
    private ArrayList<Integer> mText02IdList;

    /**
     * Holds four dots to match the four ids in mDotIds and the four pages; onPageSelected indexes
     * this array by page position.
     */
    private ImageView[] mImageViewDots = new ImageView[4];
    private int[] mDotIds = {R.id.image_view_dot01, R.id.image_view_dot02, R.id.image_view_dot03, R.id.image_view_dot04};

    private SlidingGuidePagerAdapter mPagerAdapter;
    private LinearLayout mLinearLayoutDot;
    private FrameLayout mFrameLayoutStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slide_guide);

        mLinearLayoutDot = (LinearLayout) findViewById(R.id.linear_layout_dot);
        mFrameLayoutStart = (FrameLayout) findViewById(R.id.layout_start);

        // Starts with the dots visible and the start button hidden; only selecting the last page
        // reverses this.
        mLinearLayoutDot.setVisibility(LinearLayout.VISIBLE);
        mFrameLayoutStart.setVisibility(FrameLayout.GONE);

        mIconResIds = new ArrayList<Integer>();
        mIconResIds.add(R.drawable.camera_guide);
        mIconResIds.add(R.drawable.mic_guide);
        mIconResIds.add(R.drawable.mail_guide);
        mIconResIds.add(R.drawable.voicemail_guide);

        mMockupResIds = new ArrayList<Integer>();
        mMockupResIds.add(R.drawable.mockup_1);
        mMockupResIds.add(R.drawable.mockup_2);
        mMockupResIds.add(R.drawable.mockup_3);
        mMockupResIds.add(R.drawable.mockup_4);

        mText01IdList = new ArrayList<Integer>();
        mText01IdList.add(R.string.txt_slide_guide_text_top_01);
        mText01IdList.add(R.string.txt_slide_guide_text_top_02);
        mText01IdList.add(R.string.txt_slide_guide_text_top_03);
        mText01IdList.add(R.string.txt_slide_guide_text_top_04);

        mText02IdList = new ArrayList<Integer>();
        mText02IdList.add(R.string.txt_slide_guide_text_bottom_01);
        mText02IdList.add(R.string.txt_slide_guide_text_bottom_02);
        mText02IdList.add(R.string.txt_slide_guide_text_bottom_03);
        mText02IdList.add(R.string.txt_slide_guide_text_bottom_04);

        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter gets the icon and both text lists, while getItem reads the mockup list
        // straight from the outer field.
        mPagerAdapter = new SlidingGuidePagerAdapter(getSupportFragmentManager(), mIconResIds, mText01IdList, mText02IdList);
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(this);

        // Every dot is reset to gray first, and then page 0 is marked red because it is the page
        // shown first.
        for (int i = 0; i < mImageViewDots.length; i++) {
            mImageViewDots[i] = (ImageView) findViewById(mDotIds[i]);
            mImageViewDots[i].setImageResource(R.drawable.dot_gray);
        }

        mImageViewDots[0].setImageResource(R.drawable.dot_red);
    }

    /*
     * Google Analytics Tracker
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Stores true under "show_guide", opens ThanksMsgActivity and finishes, so going back does not
     * return to the guide.
     */
    public void onClickStart(View view) {
        ConfigAdapter.setBoolean(getApplicationContext(), "show_guide", true);

        Intent intent = new Intent(getApplicationContext(), ThanksMsgActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int index) {
        // With four pages, index 3 gives 3 + 1 == 4, so the dots hide and the start layout shows.
        // The return skips the dot update, leaving the last dot state hidden underneath. Indexes 0
        // to 2 restore the dots.
        if (index + 1 == mIconResIds.size()) {
            mLinearLayoutDot.setVisibility(LinearLayout.GONE);
            mFrameLayoutStart.setVisibility(FrameLayout.VISIBLE);
            return;
        } else {
            mLinearLayoutDot.setVisibility(LinearLayout.VISIBLE);
            mFrameLayoutStart.setVisibility(FrameLayout.GONE);
        }

        // Only indexes below size - 1 reach this point, so index stays inside the four-element dot
        // array.
        for (int i = 0; i < mImageViewDots.length; i++) {
            mImageViewDots[i].setImageResource(R.drawable.dot_gray);
        }

        mImageViewDots[index].setImageResource(R.drawable.dot_red);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Builds a new SlideGuidePagerFragment for each requested position; the page count is the size
     * of the image list passed in.
     */
    class SlidingGuidePagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<Integer> mImageRecourceIdList;
        private ArrayList<Integer> mText01RecourceIdList;
        private ArrayList<Integer> mText02RecourceIdList;

        public SlidingGuidePagerAdapter(FragmentManager fm, ArrayList<Integer> imageRecourceIdList, ArrayList<Integer> text01RecourceIdList, ArrayList<Integer> text02RecourceIdList) {
            super(fm);
            this.mImageRecourceIdList = imageRecourceIdList;
            this.mText01RecourceIdList = text01RecourceIdList;
            this.mText02RecourceIdList = text02RecourceIdList;
        }

        @Override
        public Fragment getItem(int position) {
            SlideGuidePagerFragment fragment = new SlideGuidePagerFragment();

            // A position past the list would get a bare fragment, but getCount returns that same
            // size, so normally every position is filled. The first argument is true only for page
            // 0.
            if (mImageRecourceIdList.size() > position) {
                fragment.setImageResourceId(position == 0, mIconResIds.get(position), mMockupResIds.get(position), mText01RecourceIdList.get(position).intValue(), mText02RecourceIdList.get(position).intValue());
            }

            return fragment;

        }

        @Override
        public int getCount() {
            return mImageRecourceIdList.size();
        }
    }

}
