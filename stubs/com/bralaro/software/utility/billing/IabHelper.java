// Stand-in for the in-app billing helper (Google Play billing sample); no store is reached.
package com.bralaro.software.utility.billing;

public class IabHelper {

    /**
     * Nothing is held, so nothing to release.
     */
    public void dispose() {
    }
}
