/*
 * Hosts the file viewer fragment for one QService command and reports that command's result
 * through its IQServiceNotify. onCreate looks up the notifier by the QLIB_COMMAND_ID extra and
 * finishes at once if there is none. Otherwise it adds the fragment on first creation and
 * registers for broadcasts, which arrive in update(). When the activity is finishing, onPause
 * sends a NoError result and then completion for the same command id, and onDestroy unregisters.
 */
package com.bralaro.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bralaro.ErrorCode;
import com.bralaro.IQServiceNotify;
import com.bralaro.QService;
import com.bralaro.Variable;
import com.bralaro.qplatform.BroadcastReceiveHandler;
import com.bralaro.qplatform.R;
import com.elrevia.software.patterns.Observer;

import utils.ReusableUtil;

public class FQEFileViewerActivity extends FragmentActivity implements Observer
{
    private static final String TAG = FQEFileViewerActivity.class.getSimpleName();

    private IQServiceNotify _notify;
    private String _commandId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fqe_file_viewer_activity);

        _commandId = getIntent().getStringExtra("QLIB_COMMAND_ID");
        _notify = QService.GetNotifity(_commandId);
        if (_notify == null)
        {
            finish();
        }
        else
        {
            // A recreated activity gets the fragment back from its saved state, so the fragment is
            // only added on a fresh start.
            if (savedInstanceState == null)
            {
                final FragmentManager mFragmentManager = getSupportFragmentManager();
                final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                final ShareFileViewerFragment mFragment = new ShareFileViewerFragment();
                mFragmentTransaction.add(R.fileViewerActivity.frameLayout, mFragment, "ShareContactsListFragment.FRAGMENT_TAG");
                mFragmentTransaction.commit();
            }

            BroadcastReceiveHandler.getInstance().register(this);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Only a pause on the way to finishing reports, so a plain pause leaves the command open.
        if (isFinishing())
        {
            notifyClient();
        }
    }

    private void notifyClient()
    {
        try
        {
            // The result pushes ErrorCode.NoError, and completion is sent with the same command id
            // the notifier was looked up by.
            final Variable resultVariable = new Variable();
            Variable.push(resultVariable, ErrorCode.NoError);
            _notify.onQServiceResultCode(resultVariable);
            _notify.onCommandCompleted(_commandId);
        }
        catch (RemoteException e)
        {
            ReusableUtil.Log(TAG, e);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        BroadcastReceiveHandler.getInstance().unregister(this);
    }

    @Override
    public void update(Object data)
    {
        // Data from the broadcast handler is cast straight to Intent, so any other object type
        // would throw here.
        Intent intent = (Intent) data;

        final String actString = intent.getAction();
        ReusableUtil.Log(TAG, "actString = " + actString);
        if (actString.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        {
            String reason = intent.getStringExtra("reason");
            if ("homekey".equals(reason) || "recentapps".equals(reason))
            {
                //点击Home按键或者Home键旁边的Recent apps按钮时候，应该把该应用的activity给杀掉，然后再跳转到Home。
                finish();
            }
        }
    }
}
