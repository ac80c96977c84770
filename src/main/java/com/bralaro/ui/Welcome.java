/*
 * Splash fragment that shows a welcome layout and, 1.5 seconds after it becomes visible, switches
 * to the next page. The stored acceptance flag and the account state choose the page: License if
 * the flag is not set, MainVerify for an existing account, and RegisterOrLoginSelector otherwise.
 * onPause cancels the pending switch and every onResume restarts the full delay, so the page
 * changes only after an uninterrupted 1.5 seconds in the foreground.
 */
package com.bralaro.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralaro.manager.QAccountManager;
import com.bralaro.qplatform.QConfig;
import com.bralaro.qplatform.R;

import utils.ReusableUtil;
import utils.SwitchPage;

public class Welcome extends Fragment
{
    public static final String FRAGMENT_TAG = Welcome.class.getSimpleName();

    private FragmentActivity activity;

    private SharedPreferences settings;
    private SharedPreferences.Editor edit;

    private View rootView;

    private Handler handler = new Handler();

    /**
     * super is not called, so no state is written into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ReusableUtil.Log(FRAGMENT_TAG, "onCreateView");

        rootView = inflater.inflate(R.layout.ui_welcome, container, false);

        // Mode 0 is Context.MODE_PRIVATE. The switch runnable reads settings, and this works
        // because onCreateView always runs before onResume posts that runnable.
        settings = getActivity().getSharedPreferences("Settings", 0);
        edit = settings.edit();

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // postDelayed takes milliseconds, so the switch fires 1500 ms after each resume.
        handler.postDelayed(switch_runnable, 1500);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        handler.removeCallbacks(switch_runnable);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // A null token removes every pending callback and message on this handler, not only
        // switch_runnable.
        handler.removeCallbacksAndMessages(null);
    }

    private Runnable switch_runnable = new Runnable()
    {
        public void run()
        {
            // The default of false makes a first run, with nothing yet stored, go to the License
            // page.
            boolean isLaunchPageAccepted = settings.getBoolean(QConfig.isAllowUpdateContacts, false);

            if (!isLaunchPageAccepted)
            {
                SwitchPage.switchPage(activity, SwitchPage.Page.License);
            }
            else
            {
                if(QAccountManager.getInstance(activity).isBralaRoUser())
                    SwitchPage.switchPage(activity, SwitchPage.Page.MainVerify);
                else SwitchPage.switchPage(activity, SwitchPage.Page.RegisterOrLoginSelector);
            }
        }
    };

}
