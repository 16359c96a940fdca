// Stand-in for the outside statistics SDK's level statistics: records each call as a log line.
package stat.sdk.core.level;

import android.util.Log;

public class LevelStats
{
    public static void onRoleCreated(int role)
    {
        Log.i("LevelStats", "role created " + role);
    }

    public static void onLevelStart(String level)
    {
        Log.i("LevelStats", "level start " + level);
    }

    public static void onLevelSuccess(String level)
    {
        Log.i("LevelStats", "level success " + level);
    }

    public static void onLevelFail(String level)
    {
        Log.i("LevelStats", "level fail " + level);
    }
}
