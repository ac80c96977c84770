// Stand-in for an in-app billing purchase record (Google Play billing sample); nothing is ever bought.
package com.bralaro.software.utility.billing;

public class Purchase {
    private String developerPayload = "";

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
