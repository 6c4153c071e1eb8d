/*
 * Shows ten introduction pages in a swipeable pager, with a circle indicator that follows the
 * current page and a title-bar button that leaves the screen. onCreateView inflates the layout and
 * gives the pager an adapter. It binds the indicator to that pager and wires the left title button
 * to pop the fragment stack. The adapter builds each page from its position with
 * IntroductionFragmentPages.getInstance.
 */
package com.evrebex.tracker.pedometer.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrebex.tracker.pedometer.R;
import com.evrebex.tracker.pedometer.indicator.CirclePageIndicator;
import com.evrebex.tracker.pedometer.user.BaseStackFragment;
import com.evrebex.tracker.pedometer.user.TitleBarView;

public class IntroductionFragment extends BaseStackFragment {

    private ViewPager mViewPager;

    private CirclePageIndicator mCirclePageIndicator;

    private TitleBarView mTitleBarIntroduction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_introduction, null);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager_introduction);
        // The pages are nested inside this fragment, so the adapter uses the child fragment
        // manager rather than the activity's.
        mViewPager.setAdapter(new IntroductionPagerAdapter(getChildFragmentManager()));
        mCirclePageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator_introduction);
        mCirclePageIndicator.setRadius(9);
        mCirclePageIndicator.setFillColor(Color.DKGRAY);
        mCirclePageIndicator.setViewPager(mViewPager);

        mTitleBarIntroduction = (TitleBarView) view.findViewById(R.id.title_bar_introduction);
        mTitleBarIntroduction.setOnLeftButtonClickListener(new TitleBarView.onLeftButtonClickListener() {
            @Override
            public void onLeftButtonClick(View view) {
                mActivity.popFragments();
            }
        });
        return view;
    }

    private class IntroductionPagerAdapter extends FragmentPagerAdapter {

        public IntroductionPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // This count must match the length of every array in IntroductionItem: a count of 11
            // would make page 10 index past those arrays in getIntroductionItem.
            return 10;
        }

        @Override
        public IntroductionFragmentPages getItem(int position) {
            // The pager asks only for positions below getCount, so position runs 0 to 9.
            // FragmentPagerAdapter calls this only when it holds no fragment yet for that
            // position.
            return IntroductionFragmentPages.getInstance(position);
        }
    }
}
