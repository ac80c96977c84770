package com.bralaro.applock;

import android.graphics.drawable.Drawable;

/**
 * One app of the app-lock lists: its package, launcher activity, icon and label, and whether it
 * is locked. Two models of one package are the same app, which is how PackageMonitor keeps each
 * package once in a list and removes it again.
 */
public class AppsModel {
    private String package_Name;
    private String activity_Name;
    private Drawable activity_Icon;
    private String label;
    public boolean _isLocked = false;

    public String getPackage_Name() {
        return package_Name;
    }

    public void setPackage_Name(String package_Name) {
        this.package_Name = package_Name;
    }

    public void setActivity_Name(String activity_Name) {
        this.activity_Name = activity_Name;
    }

    public Drawable getActivity_Icon() {
        return activity_Icon;
    }

    public void setActivity_Icon(Drawable activity_Icon) {
        this.activity_Icon = activity_Icon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppsModel)) {
            return false;
        }
        String other = ((AppsModel) o).package_Name;
        return package_Name == null ? other == null : package_Name.equals(other);
    }

    @Override
    public int hashCode() {
        return package_Name == null ? 0 : package_Name.hashCode();
    }
}
