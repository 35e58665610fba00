/*
 * Reports whether a package is installed by asking the PackageManager for its info: a successful
 * lookup means true, and a NameNotFoundException means false.
 */
package com.ralviren.market.system;

import android.content.Context;
import android.content.pm.PackageManager;

public class IsPackageInstalled {

    private final Context mContext;

    public IsPackageInstalled(Context context) {
        mContext = context;
    }

    public boolean check(String packageName) {
        try {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
