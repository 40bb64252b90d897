/*
 * Shows the onboarding entry screen with four buttons and routes each tap. Login and register swap
 * in a LoginFragment or RegisterFragment through ScreenManager, while the Google and Facebook
 * buttons ask the hosting LoginActivity to start the matching sign-in. Every tap first records an
 * ACCESS analytics event naming the chosen path, so the event is logged even when the follow-up
 * step does nothing.
 */
package com.galvero.fragments.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvero.R;
import com.galvero.activities.LoginActivity;
import com.galvero.data.GlobalEnums;
import com.galvero.fragments.BaseFragment;
import com.galvero.managers.ScreenManager;
import com.galvero.utils.AnalyticsWrapper;

public class ConnectFragment extends BaseFragment implements View.OnClickListener{

    public ConnectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect, container, false);
        // The fragment itself is the listener for all four buttons, so onClick below needs a case
        // for each id registered here; an id registered without a matching case is silently
        // ignored.
        view.findViewById(R.id.btn_login).setOnClickListener(this);
        view.findViewById(R.id.btn_register).setOnClickListener(this);
        view.findViewById(R.id.btn_connect_google).setOnClickListener(this);
        view.findViewById(R.id.btn_connect_facebook).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_login:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.ACCESS.getName(), GlobalEnums.Action.INIT_LOGIN.getName());
                ScreenManager.navigateToFragment(getActivity(), new LoginFragment());
                break;
            case R.id.btn_register:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.ACCESS.getName(), GlobalEnums.Action.INIT_NEW.getName());
                ScreenManager.navigateToFragment(getActivity(), new RegisterFragment());
                break;
            case R.id.btn_connect_google:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.ACCESS.getName(), GlobalEnums.Action.INIT_GOO.getName());
                // Only a LoginActivity host can start social sign-in; under any other host this
                // tap just logs the event and returns.
                if(getActivity() instanceof LoginActivity){
                    LoginActivity loginActivity = (LoginActivity) getActivity();
                    loginActivity.signInWithGoogle();
                }
                break;
            case R.id.btn_connect_facebook:
                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.ACCESS.getName(), GlobalEnums.Action.INIT_FB.getName());
                if(getActivity() instanceof LoginActivity){
                    LoginActivity loginActivity = (LoginActivity) getActivity();
                    loginActivity.signInWithFacebook();
                }
                break;
        }
    }
}
