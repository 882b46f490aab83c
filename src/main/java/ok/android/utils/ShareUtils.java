/*
 * Opens the system share chooser with a formatted plain-text message, or a VIEW intent for a link;
 * a missing handler is logged instead of thrown.
 */
package ok.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.content.Context;

import ru.ok.live.R;
import ru.ok.log.Logger;

public final class ShareUtils {

    public static void shareText(Context activity, String text, String title) {
        // The format string receives title before text, the reverse of the parameter order.
        final String shareText = activity.getResources().getString(R.string.stream_share_text, title, text);

        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");

        try {
            // The chooser title comes from menu_share; an ActivityNotFoundException from
            // startActivity is caught and logged so the caller is not interrupted.
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.menu_share)));

        } catch (ActivityNotFoundException noActivity) {
            Logger.error(noActivity);
        }
    }

    public static void shareProfile(Context activity, String link) {
        final String shareText = activity.getResources().getString(R.string.profile_share_text, link);

        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");

        try {
            activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.menu_share)));

        } catch (ActivityNotFoundException noActivity) {
            Logger.error(noActivity);
        }
    }

    public static void openUrl(Context activity, String link) {
        try {
            // Any Throwable, whether from building the intent or from starting it when nothing
            // handles the URI, is logged and swallowed.
            final Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            activity.startActivity(sendIntent);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }
}
