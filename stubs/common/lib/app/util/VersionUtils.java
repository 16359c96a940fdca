// Stand-in for the outside app utility library: the app's versionCode from PackageManager.
package common.lib.app.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtils
{
    public static int versionCode(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }
}
