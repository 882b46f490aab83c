/*
 * Handles broadcasts by first passing each intent to the tracker's CampaignReceiver, then taking a
 * "deeplink" value out of the URL-encoded "referrer" extra and routing it through DeepLinkRouter,
 * with this receiver as the listener. The listener callbacks turn routed links into activity
 * launches: video, group, profile and map links hand the whole URI to MainActivity, while create
 * and start-stream open CameraCaptureActivity.
 */
package ru.ok.streamer.app.deeplink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.my.tracker.campaign.CampaignReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import ru.ok.json2.DebugLog;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.movies.promo.model.PromoBuilder;

public class DeepLinksReceiver extends BroadcastReceiver implements DeepLinkRouter.DeepLinkListener {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }

        // CampaignReceiver sees every non-null intent before the early returns below, so campaign
        // handling does not depend on a referrer being present.
        new CampaignReceiver().onReceive(context, intent);
        {
            final Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            final String referrer = extras.getString("referrer");
            if (referrer == null) {
                return;
            }

            handleReferrer(context, referrer);
        }
    }

    private void handleReferrer(Context context, final String referrer) {
        try {
            // The whole referrer is decoded before it is split. For example,
            // "a%3D1%26deeplink%3D%2Fvideo%2F42" becomes "a=1&deeplink=/video/42", and that
            // deeplink then reaches openVideo with id "42".
            final String decodedReferrer = URLDecoder.decode(referrer, "UTF-8");
            final String[] params = decodedReferrer.split("&");
            for (String p : params) {
                // Split at the first '=' only: a link value keeps its own query ("deeplink=x?a=b").
                final String[] values = p.split("=", 2);
                if (values.length == 2) {
                    final String key = values[0];
                    final String value = values[1];
                    if ("deeplink".equals(key)) {
                        if (!TextUtils.isEmpty(value)) {
                            new DeepLinkRouter(this).route(context, Uri.parse(value));
                        }
                        // Only the first "deeplink" key counts; later ones are ignored even when
                        // this one was empty.
                        break;
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            DebugLog.debug("do't decode deeplink :" + referrer);
        }
    }

    @Override
    public void openVideo(Context context, Uri uri, String id) {
        // MainActivity gets the full URI rather than the id, and openGroup, openProfile and
        // openMap build the same intent. FLAG_ACTIVITY_NEW_TASK is needed because a receiver's
        // context is not an Activity.
        final Intent intent = MainActivity.createIntent(context, new Bundle(), uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void openGroup(Context context, Uri uri, String id) {
        final Intent intent = MainActivity.createIntent(context, new Bundle(), uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void openProfile(Context context, Uri uri, String id) {
        final Intent intent = MainActivity.createIntent(context, new Bundle(), uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void openMap(Context context, Uri uri) {
        final Intent intent = MainActivity.createIntent(context, new Bundle(), uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void openCreate(Context context, Uri uri, String id, String theme) {
        // The tag arrives already "#"-prefixed by the router, and the effect is null when the link
        // had no "filter" parameter.
        final Intent intent = CameraCaptureActivity.createIntent(context, new PromoBuilder().setTag(id).setVideoEffect(theme).build());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void openStartStream(Context context, Uri uri) {
        // Passes no promo, so the camera screen opens without a preset tag or effect.
        final Intent intent = CameraCaptureActivity.createIntent(context, null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void openPutIn(Context context, Uri uri) {

    }

    @Override
    public void openSearch(String query) {

    }
}
