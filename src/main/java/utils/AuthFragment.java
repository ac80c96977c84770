/*
 * Fragment base whose subclasses must implement starting, stopping and resetting an authorization
 * function.
 */
package utils;

import android.support.v4.app.Fragment;

public abstract class AuthFragment extends Fragment {
    public abstract void stopAuthorizeFunction();
    public abstract void startAuthorizeFunction();
    public abstract void resetAuthorizeFunction();

}
