/*
 * Runs a four-page onboarding walkthrough in a ViewPager. The radio-button indicator, the
 * skip/got-it label, screen and event analytics and each page's Lottie animation all follow the
 * selected page. onPageSelected compares the new position with mLastPosition to tell forward
 * swipes from backward ones, plays the selected page's animation and rewinds its neighbours. A
 * flag telling whether the screen was opened from settings arrives in the arguments and survives
 * recreation through saved state. In navigate, that flag chooses between a back press and adding
 * the backup-provider connection screen, and navigate always records that the tutorial was shown.
 */
package com.galvero.fragments.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.galvero.R;
import com.galvero.adapters.TutorialPagerAdapter;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveRoPreferences;
import com.galvero.fragments.AuthBaseFragment;
import com.galvero.fragments.settings.ConnectBackupProviderFragment;
import com.galvero.managers.ScreenManager;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.views.ITutorialView;

public class TutorialFragment extends AuthBaseFragment implements ITutorialView {

    /**
     * Key for the opened-from-settings flag, used both in the arguments bundle and in saved
     * instance state.
     */
    public static final String KEY_COME_FROM_SETTINGS = "KEY_COME_FROM_SETTINGS";

    private ViewPager mViewPager;
    private RadioGroup mRadioGroup;
    /**
     * Holds the page selected before the current change and starts at 0 because the pager opens on
     * the first page. onPageSelected compares against it to choose next or previous events, and
     * the skip handler reads it to tell got-it from skip.
     */
    private int mLastPosition = 0;
    /**
     * When true, navigate leaves with a back press; when false, it moves on to connecting a backup
     * provider.
     */
    private boolean mComeFromSettingsScreen = false;

    /**
     * Stores the flag in the arguments bundle, where onCreate picks it up.
     */
    public static TutorialFragment newInstance(boolean comeFromSettings) {
        TutorialFragment frag = new TutorialFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_COME_FROM_SETTINGS, comeFromSettings);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // getBoolean returns false for a missing key, so arguments without it leave the flag
            // false.
            if (getArguments().getBoolean(KEY_COME_FROM_SETTINGS)) {
                mComeFromSettingsScreen = true;
            }
            // Once the key is removed, a later instance rebuilt from these same arguments reads
            // the flag only from savedInstanceState, which onSaveInstanceState fills.
            getArguments().remove(KEY_COME_FROM_SETTINGS);
        }
        // Read after the arguments, so a value restored after recreation overrides whatever the
        // arguments supplied.
        if (savedInstanceState != null) {
            mComeFromSettingsScreen = savedInstanceState.getBoolean(KEY_COME_FROM_SETTINGS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written here because onCreate strips the flag from the arguments.
        outState.putBoolean(KEY_COME_FROM_SETTINGS, mComeFromSettingsScreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        // The adapter supplies the pages. onPageSelected later finds them by the tags Page0 to
        // Page3 to reach each page's animation_view.
        mViewPager.setAdapter(new TutorialPagerAdapter(getActivity()));

        final TextView skip = (TextView) view.findViewById(R.id.skip);

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 3 is the last page, where the label reads got-it, so a click there is
                // logged as ONB_GOTIT and any other position as ONB_SKIP. Both paths then finish
                // through navigate.
                if (mLastPosition == 3) {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                            GlobalEnums.Category.ONBOARDING.getName(),
                            GlobalEnums.Action.ONB_GOTIT.getName());
                } else {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                            GlobalEnums.Category.ONBOARDING.getName(),
                            GlobalEnums.Action.ONB_SKIP.getName());
                }
                navigate();
            }
        });

        mRadioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        // The first dot and the first screen view are set up by hand because onPageSelected does
        // not fire for the page shown initially.
        mRadioGroup.check(R.id.radioBtnOne);

        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(
                GlobalEnums.Screen.ONB1_SCREEN.getName());

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The radio group's child at index position is taken as this page's indicator; for
                // example, page 2 checks the third child.
                mRadioGroup.check(mRadioGroup.getChildAt(position).getId());
                // Each case plays the selected page's animation and cancels its adjacent pages,
                // rewinding them to progress 0. This way, coming back to a page restarts its
                // animation from the beginning.
                switch (position) {
                    case 0:
                        // Pages 0 to 2 keep the label hidden; only page 3 shows it, as got-it.
                        skip.setText(R.string.tutorial_skip);
                        skip.setVisibility(View.INVISIBLE);
                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(
                                GlobalEnums.Screen.ONB1_SCREEN.getName());
                        // Page 0 is logged as a previous move without comparing positions, since
                        // any arrival there comes from a higher page.
                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                                GlobalEnums.Category.ONBOARDING.getName(),
                                GlobalEnums.Action.ONB_PREV_1.getName());
                        ((LottieAnimationView) mViewPager.findViewWithTag("Page0").findViewById(R.id.animation_view)).playAnimation();
                        // Neighbours are null-checked because findViewWithTag returns null when
                        // that page's view is not currently inside the pager.
                        if (mViewPager.findViewWithTag("Page1") != null) {
                            ((LottieAnimationView) mViewPager.findViewWithTag("Page1").findViewById(R.id.animation_view)).cancelAnimation();
                            ((LottieAnimationView) mViewPager.findViewWithTag("Page1").findViewById(R.id.animation_view)).setProgress(0.0f);
                        }
                        break;
                    case 1:
                        skip.setText(R.string.tutorial_skip);
                        skip.setVisibility(View.INVISIBLE);
                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(
                                GlobalEnums.Screen.ONB2_SCREEN.getName());

                        // Direction comes from mLastPosition: moving from 0 to 1 logs ONB_NEXT_1,
                        // moving from 2 to 1 logs ONB_PREV_2, and an equal position logs neither.
                        if (position > mLastPosition) {
                            AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                                    GlobalEnums.Category.ONBOARDING.getName(),
                                    GlobalEnums.Action.ONB_NEXT_1.getName());
                        } else if (position < mLastPosition) {
                            AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                                    GlobalEnums.Category.ONBOARDING.getName(),
                                    GlobalEnums.Action.ONB_PREV_2.getName());
                        }
                        ((LottieAnimationView) mViewPager.findViewWithTag("Page1").findViewById(R.id.animation_view)).playAnimation();
                        if (mViewPager.findViewWithTag("Page0") != null) {
                            ((LottieAnimationView) mViewPager.findViewWithTag("Page0").findViewById(R.id.animation_view)).cancelAnimation();
                            ((LottieAnimationView) mViewPager.findViewWithTag("Page0").findViewById(R.id.animation_view)).setProgress(0.0f);
                        }
                        if (mViewPager.findViewWithTag("Page2") != null) {
                            ((LottieAnimationView) mViewPager.findViewWithTag("Page2").findViewById(R.id.animation_view)).cancelAnimation();
                            ((LottieAnimationView) mViewPager.findViewWithTag("Page2").findViewById(R.id.animation_view)).setProgress(0.0f);
                        }
                        break;
                    case 2:
                        skip.setText(R.string.tutorial_skip);
                        skip.setVisibility(View.INVISIBLE);
                        // Same comparison for page 2: moving from 1 logs ONB_NEXT_2 and moving
                        // from 3 logs ONB_PREV_3.
                        if (position > mLastPosition) {
                            AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                                    GlobalEnums.Category.ONBOARDING.getName(),
                                    GlobalEnums.Action.ONB_NEXT_2.getName());
                        } else if (position < mLastPosition) {
                            AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                                    GlobalEnums.Category.ONBOARDING.getName(),
                                    GlobalEnums.Action.ONB_PREV_3.getName());
                        }
                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(
                                GlobalEnums.Screen.ONB3_SCREEN.getName());
                        ((LottieAnimationView) mViewPager.findViewWithTag("Page2").findViewById(R.id.animation_view)).playAnimation();
                        if (mViewPager.findViewWithTag("Page1") != null) {
                            ((LottieAnimationView) mViewPager.findViewWithTag("Page1").findViewById(R.id.animation_view)).cancelAnimation();
                            ((LottieAnimationView) mViewPager.findViewWithTag("Page1").findViewById(R.id.animation_view)).setProgress(0.0f);
                        }
                        if (mViewPager.findViewWithTag("Page3") != null) {
                            ((LottieAnimationView) mViewPager.findViewWithTag("Page3").findViewById(R.id.animation_view)).cancelAnimation();
                            ((LottieAnimationView) mViewPager.findViewWithTag("Page3").findViewById(R.id.animation_view)).setProgress(0.0f);
                        }
                        break;
                    case 3:
                        // The label turns visible as got-it here. Because mLastPosition then
                        // becomes 3, a click is logged as ONB_GOTIT.
                        skip.setText(R.string.tutorial_got_it);
                        skip.setVisibility(View.VISIBLE);

                        // Logged as the arrival on the last page, with no direction check.
                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(
                                GlobalEnums.Category.ONBOARDING.getName(),
                                GlobalEnums.Action.ONB_NEXT_3.getName());

                        AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(
                                GlobalEnums.Screen.ONB4_SCREEN.getName());
                        ((LottieAnimationView) mViewPager.findViewWithTag("Page3").findViewById(R.id.animation_view)).playAnimation();
                        if (mViewPager.findViewWithTag("Page2") != null) {
                            ((LottieAnimationView) mViewPager.findViewWithTag("Page2").findViewById(R.id.animation_view)).cancelAnimation();
                            ((LottieAnimationView) mViewPager.findViewWithTag("Page2").findViewById(R.id.animation_view)).setProgress(0.0f);
                        }
                        break;
                    default:
                }
                // Updated only after the switch, so every case above compares against the page
                // selected before this change.
                mLastPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    @Override
    public void navigate() {
        // Stored before the branch, so leaving by skip or by got-it both count as having seen the
        // tutorial.
        GalveRoPreferences.setTutorialShown(getActivity());
        if (mComeFromSettingsScreen) {
            // When opened from settings, a back press returns to the screen below.
            getActivity().onBackPressed();
        } else {
            // Otherwise the provider connection screen is added on top, with true passed to its
            // factory.
            ScreenManager.navigateToFragmentAdding(getActivity(), ConnectBackupProviderFragment.newInstance(true));
        }
    }

}
