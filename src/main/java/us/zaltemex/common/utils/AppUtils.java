package us.zaltemex.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppUtils {

    /** Opens the app's page in a market app; without one, opens webUrl in a browser. */
    public static void launchAppMarket(Context context, String packageName, String webUrl) {
        launch(context, "market://details?id=" + packageName, webUrl);
    }

    /** Opens a market search for keyword; without a market app, opens webUrl in a browser. */
    public static void launchAppMarketSearch(Context context, String keyword, String webUrl) {
        launch(context, "market://search?q=" + Uri.encode(keyword), webUrl);
    }

    private static void launch(Context context, String marketUri, String webUrl) {
        try {
            context.startActivity(newViewIntent(marketUri));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(newViewIntent(webUrl));
            } catch (ActivityNotFoundException e1) {
                e1.printStackTrace();
            }
        }
    }

    private static Intent newViewIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
