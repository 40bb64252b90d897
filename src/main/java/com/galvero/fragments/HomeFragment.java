package com.galvero.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvero.R;
import com.galvero.eventbus.SwitchEvent;
import com.galvero.managers.ScreenManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Home screen: a two-page pager with the camera (page 0) and the gallery list (page 1) as child
 * fragments. The camera only runs while its page is shown. Other screens switch the page by
 * posting a SwitchEvent.
 */
public class HomeFragment extends Fragment {

    public static final int PAGE_CAMERA = 0;
    public static final int PAGE_GALLERY = 1;

    private static final String KEY_PAGE = "KEY_PAGE";

    private ViewPager mViewPager;
    /**
     * The page shown, kept across view recreation so a return from the back stack lands on the
     * page that was left.
     */
    private int mCurrentPage = PAGE_GALLERY;
    private CameraFragment mCameraFragment;
    private ListFragment mListFragment;

    /**
     * @param page 0 opens on the camera, 1 on the gallery.
     */
    public static HomeFragment newInstance(int page) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_PAGE, page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentPage = savedInstanceState.getInt(KEY_PAGE, PAGE_GALLERY);
        } else if (getArguments() != null) {
            mCurrentPage = getArguments().getInt(KEY_PAGE, PAGE_GALLERY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        // The pages are child fragments, so they can tell they are hosted here.
        mViewPager.setAdapter(new HomePagerAdapter(getChildFragmentManager()));
        // Set before the pages are resumed, so the camera page reads the right page on resume.
        mViewPager.setCurrentItem(mCurrentPage, false);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == mCurrentPage) {
                    return;
                }
                mCurrentPage = position;
                onPageShown(position);
            }
        });
        return view;
    }

    /**
     * Both pages stay resumed in the pager, so the camera is opened and closed here as its page
     * comes and goes.
     */
    private void onPageShown(int position) {
        if (position == PAGE_CAMERA) {
            ScreenManager.showFullScreen(getActivity());
            if (mCameraFragment != null && mCameraFragment.getView() != null) {
                mCameraFragment.openCamera();
            }
        } else {
            if (mCameraFragment != null && mCameraFragment.getView() != null) {
                mCameraFragment.closeCamera();
                // Leaving the camera for the gallery ends the camera session.
                mCameraFragment.clearShutterCounter();
            }
            ScreenManager.hideFullscreen(getActivity());
            // Dates and locations are not observed live, so they are reloaded when the list shows.
            if (mListFragment != null && mListFragment.getView() != null) {
                mListFragment.updateList();
            }
        }
    }

    /**
     * Index of the page shown: 0 camera, 1 gallery.
     */
    public int getPage() {
        return mCurrentPage;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SwitchEvent event) {
        // 0 is the camera. 1 (camera closed) and 2 (back from search) both mean the gallery.
        int page = event.mPage == PAGE_CAMERA ? PAGE_CAMERA : PAGE_GALLERY;
        if (mViewPager != null) {
            mViewPager.setCurrentItem(page, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen left for may have changed the system bars.
        if (mCurrentPage == PAGE_CAMERA) {
            ScreenManager.showFullScreen(getActivity());
        } else {
            ScreenManager.hideFullscreen(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PAGE, mCurrentPage);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mViewPager = null;
    }

    private class HomePagerAdapter extends FragmentPagerAdapter {

        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Only called the first time a page is built; after a recreation the existing child is
         * reused, which instantiateItem reports.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == PAGE_CAMERA) {
                return CameraFragment.newInstance(null, true);
            }
            return new ListFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item instanceof CameraFragment) {
                mCameraFragment = (CameraFragment) item;
            } else if (item instanceof ListFragment) {
                mListFragment = (ListFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

}
