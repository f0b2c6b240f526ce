/*
 * Reacts to package-removal broadcasts. When one of two related packages is truly uninstalled, it
 * opens a web page in the browser with the removed package name in the query. isAppExist checks
 * whether the lock screen package is installed at VERSION_LOCKER or later, and in that case no
 * page is opened.
 */
package com.telredex.app.theme;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Browser;

public class AppRemoveCheckReceiver extends BroadcastReceiver {

    private static final String PKG_LOCKER = "com.telredex.app.lockscreen";
    private static final String PKG_PTS = "com.telredex.app.pts.a";
    private static final String URL_QNA = "http://vip.provider.example:8080/ADMIN/delete_event.view?";

    private static final int VERSION_LOCKER = 37;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // An update also removes the old package first; only a real removal counts.
        if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
        // Package broadcasts carry a "package:" URI whose scheme-specific part is the package
        // name.
        String pkgName = intent.getData().getSchemeSpecificPart();
        // A lock screen at VERSION_LOCKER or later takes the event itself.
        if ((PKG_PTS.equals(pkgName) || PKG_LOCKER.equals(pkgName)) && !isAppExist(context, PKG_LOCKER, VERSION_LOCKER)) {
            openBrowser(context, URL_QNA + "p_pack=" + pkgName);
        }
    }

    private void openBrowser(Context ctx, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        i.addCategory(Intent.CATEGORY_BROWSABLE);
        // The browser reuses one window per application ID, so repeated events load into the same
        // tab.
        i.putExtra(Browser.EXTRA_APPLICATION_ID, ctx.getPackageName());
        // Needed because a BroadcastReceiver context is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // A missing browser is swallowed, so the removal simply goes unreported.
            ctx.startActivity(i);
        } catch (ActivityNotFoundException anfe) {

        }
    }

    /**
     * True only when pkgName is installed and its versionCode is at least versionCode. An
     * uninstalled package lands in the NameNotFoundException catch and gives false.
     */
    private boolean isAppExist(Context context, String pkgName, int versionCode) {

        boolean isExist = false;

        if (pkgName == null) return false;

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_META_DATA);
            String packagesName = pi.applicationInfo.packageName;

            if (packagesName.equals(pkgName)) {
                if (pi.versionCode >= versionCode) {
                    isExist = true;
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {  }

        return isExist;
    }

}
