/*
 * Opens an external mail app through a mailto intent with a fixed subject. sendFeedback falls back
 * to FeedbackActivity when no app can handle that intent.
 */
package ru.ok.streamer.ui.settings.feedback;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class FeedbackHelper {
    /**
     * Read on each sendEmail call, so a new value applies to later calls.
     */
    public static String supportEmail = "support@app.example";

    /**
     * Throws ActivityNotFoundException when no app handles mailto; sendFeedback catches it.
     */
    public static void sendEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + supportEmail));
        intent.putExtra(Intent.EXTRA_SUBJECT, "App feedback");
        context.startActivity(intent);
    }

    public static void openFeedbackScreen(Context context) {
        FeedbackActivity.start(context);
    }

    public static void sendFeedback(Context context) {
        try {
            sendEmail(context);
        } catch (ActivityNotFoundException e) {
            openFeedbackScreen(context);
        }
    }
}
