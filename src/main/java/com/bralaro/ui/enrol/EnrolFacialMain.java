package com.bralaro.ui.enrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralaro.qplatform.R;

import customize.components.CustomPager;

import java.util.HashMap;
import java.util.Map;

import utils.ReusableUtil;

/**
 * Two-page wizard: a welcome page, then the face capture page.
 */
public class EnrolFacialMain extends EnrolFragment
{
    // The number of pages (wizard steps) to show.
    private static final int NUM_PAGES = 2;

    /**
     * The pager widget, which handles animation and allows swiping horizontally
     * to access previous and next wizard steps.
     */
    private CustomPager          mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter          mPagerAdapter;
    private View                  rootView;

    private String TAG = EnrolFacialMain.class.getSimpleName();

    /**
     * Holds one instance of each page, keyed by class. getItem returns these, so startAuthorize
     * reaches the same EnrolFacial the pager shows.
     */
    private Map<Class, Fragment> listFragment = new HashMap<Class, Fragment>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.enrol_facial_main, container, false);

        ReusableUtil.Log(TAG, "onCreateView");
        mPager = (CustomPager) rootView.findViewById(R.enrol_facial_main.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getActivity().getSupportFragmentManager());

        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(0); // setting the current item will make the first page apear in the beginning
        mPager.setPagingEnabled(true);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ReusableUtil.Log(TAG, "onPageSelected = " + position);
                // Reaching the capture page starts capture and turns paging off, so the user
                // cannot swipe back during enrolment.
                if (position == 1) {
                    ((EnrolFacial) ((ScreenSlidePagerAdapter)mPagerAdapter).getItem(1)).startAuthorize();
                    mPager.setPagingEnabled(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();

        ReusableUtil.Log(TAG, "onStop");
    }

    /**
     * When the pager goes, both page fragments are removed from the activity's fragment
     * manager, the one the adapter was given. commitAllowingStateLoss lets this run after state
     * has been saved. A failure is logged per fragment, so one failure does not skip the other.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ReusableUtil.Log(TAG, "onDestroyView");

        if (getActivity() != null) {
            for (Fragment fragment : listFragment.values()) {
                try {
                    ReusableUtil.Log(TAG, "fragment = " + fragment);
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                } catch (Exception e) {
                    ReusableUtil.Log(TAG, e);
                }
            }
        }
    }

    /**
     * A simple pager adapter that represents the welcome page and the facial
     * enrolment page, in sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {

        public ScreenSlidePagerAdapter(FragmentManager fm)
        {
            super(fm);

            // Both pages are created once, when the adapter is built, and reused for its lifetime.
            listFragment.put(EnrolFacialWelcome.class, new EnrolFacialWelcome());
            listFragment.put(EnrolFacial.class, new EnrolFacial());
        }

        @Override
        public int getCount()
        {
            return NUM_PAGES;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Every position other than 0 maps to the capture page.
            if (position == 0) {
                return listFragment.get(EnrolFacialWelcome.class);
            }
            return listFragment.get(EnrolFacial.class);
        }
    }
}
