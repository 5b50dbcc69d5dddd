/*
 * Checks every launcher entry of the package, which must number three. Each screen's toolbar title
 * must equal its launcher label, and the ad banner must show unless the ads-off preference is set.
 * Activities are resolved from the manifest and started by class name, so a new launcher screen is
 * covered once the count is raised.
 */
package com.garlato.silkaudioeditor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.garlato.silkaudioeditor.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private List<ResolveInfo> launchers() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(intent, 0);
        // Fails at once if the launcher count changes, so both tests cover exactly three screens.
        assertEquals(3, launchers.size());
        return launchers;
    }

    private Activity start(ResolveInfo launcher) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if a launcher entry names a class that is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type).setup().get();
    }

    @Test
    public void eachLauncherScreenStartsWithItsTitleAndTheBanner() throws Exception {
        PackageManager packageManager = context.getPackageManager();
        for (ResolveInfo launcher : launchers()) {
            Activity activity = start(launcher);
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            assertEquals(launcher.loadLabel(packageManager).toString(), toolbar.getTitle().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_ads_banner).getVisibility());
        }
    }

    @Test
    public void adsOffHidesTheBanner() throws Exception {
        context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.PREFS_ADSOFF, true).commit();
        for (ResolveInfo launcher : launchers()) {
            assertEquals(View.GONE, start(launcher).findViewById(R.id.ll_ads_banner).getVisibility());
        }
    }
}
