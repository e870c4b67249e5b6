/*
 * Reads the app's version from the PackageManager, then appends four lines in a fixed order from
 * the package name, the Build constants and the UriFactory's base URI. A failed version lookup
 * only logs a warning, and the text is still built.
 */
package net.dalsalix.mc.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.zallevo.mobile.manager.SupportManager;

import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.utils.Log;

/**
 * Describes the app, the device and the backend the SDK talks to, one "name: value" per line.
 */
public class SupportManagerImpl implements SupportManager {

    private static final String TAG = SupportManagerImpl.class.getSimpleName();

    private final Context context;
    private final UriFactory uriFactory;

    public SupportManagerImpl(Context context, UriFactory uriFactory) {
        this.context = context;
        this.uriFactory = uriFactory;
    }

    @Override
    public String getEnvironmentInfos() {
        StringBuilder sb = new StringBuilder();

        // appVersion starts as null so that a failed lookup still yields the App line.
        // StringBuilder appends a null String as "null", giving for example "App: com.example
        // null".
        String appVersion = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (Exception e) {
            Log.w(TAG, "Couldn't read the app version.", e);
        }

        sb.append("App: ").append(context.getPackageName()).append(' ').append(appVersion).append('\n');
        sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        sb.append("OS: Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        // The Backend line is last and has no trailing newline, so the text ends without an empty
        // line.
        sb.append("Backend: ").append(uriFactory.getBaseUri());

        return sb.toString();
    }
}
