/*
 * Shows a dialog asking the user to accept an updated privacy policy, built from the
 * PrivacyPolicyInfo that newInstance stores in the fragment arguments. Links in the formatted
 * message are replaced by non-underlined spans that open the policy URL. The positive button
 * records the version as reported and starts the accept request through PrivacyPolicyUtils; cancel
 * only closes the dialog.
 */
package ru.ok.streamer.ui.privacy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ru.ok.live.R;
import ru.ok.model.PrivacyPolicyInfo;

public class PrivacyPolicyDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Keeps the info in the arguments bundle so it is still there when the fragment is recreated;
     * create the dialog through this method rather than the constructor.
     */
    public static PrivacyPolicyDialog newInstance(PrivacyPolicyInfo privacyPolicyInfo) {
        PrivacyPolicyDialog instance = new PrivacyPolicyDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("info", privacyPolicyInfo);
        instance.setArguments(bundle);
        return instance;
    }

    private PrivacyPolicyInfo getPolicyInfo() {
        return getArguments().getParcelable("info");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createBuilder(getPolicyInfo()).create();
    }

    protected AlertDialog.Builder createBuilder(PrivacyPolicyInfo info) {
        final Activity activity = getActivity();
        // The string resource is HTML with the policy URL formatted in; Html.fromHtml turns its
        // anchors into URLSpans, which are then replaced.
        String message = activity.getString(R.string.update_privacy_policy_content_fmt, info.getUrl());
        SpannableStringBuilder spannable = new SpannableStringBuilder(Html.fromHtml(message));
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan span : spans) {
            // Every link in the message opens the URL from info, whatever href the markup held.
            replaceSpan(activity, spannable, span, view -> openUrl(info, activity, view));
        }

        return new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom_Background)
                .setTitle(R.string.update_privacy_policy_title)
                .setMessage(spannable)
                .setPositiveButton(getActivity().getString(R.string.update_privacy_policy_btn_ok), this)
                .setNegativeButton(getActivity().getString(R.string.cancel), null);
    }

    private static void openUrl(PrivacyPolicyInfo privacyPolicyInfo, Activity activity, View view) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyInfo.getUrl())));
    }

    /**
     * Puts a NoUnderlineUrlSpan over the same range with the same flags and removes the old span.
     * The text then shows one link whose click goes to listener and does not open the span's own
     * URL.
     */
    public static void replaceSpan(final Context context, final SpannableStringBuilder spannable, final URLSpan span, final View.OnClickListener listener) {
        int start = spannable.getSpanStart(span);
        int end = spannable.getSpanEnd(span);
        int flags = spannable.getSpanFlags(span);
        spannable.setSpan(new NoUnderlineUrlSpan(span.getURL()) {
            @Override
            public void onClick(View widget) {
                listener.onClick(widget);
            }
        }, start, end, flags);
        spannable.removeSpan(span);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = getActivity();
        final PrivacyPolicyInfo info = getPolicyInfo();
        // Acts only when the fragment still has an activity and the arguments hold info.
        if (activity != null && info != null) {
            // The version is stored locally as reported before the accept request is sent; the
            // accepted version is not written here.
            PrivacyPolicyUtils.setReportedVersion(activity, info.getVersion());
            PrivacyPolicyUtils.acceptPrivacyPolicy(activity, info.getVersion());
        }
    }
}
