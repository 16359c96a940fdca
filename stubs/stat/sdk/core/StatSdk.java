// Stand-in for the outside statistics SDK: records each call as a log line.
package stat.sdk.core;

import android.content.Context;
import android.util.Log;

public class StatSdk
{
    public static void init(Context context)
    {
        Log.i("StatSdk", "init");
    }

    public static void onEvent(Context context, String event)
    {
        Log.i("StatSdk", "event " + event);
    }

    public static void onAccount(String userId)
    {
        Log.i("StatSdk", "account " + userId);
    }
}
