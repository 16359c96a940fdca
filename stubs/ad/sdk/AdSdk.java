// Stand-in for the ad network's SDK (not rebuilt): a placeholder ad view; an empty ad id fails.
package ad.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

public class AdSdk
{
    public static View loadAd(Context context, String adId)
    {
        if (adId == null || adId.isEmpty())
        {
            return null;
        }
        TextView view = new TextView(context);
        view.setText("广告");
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0, 90, 200));
        view.setMinHeight(150);
        return view;
    }
}
