/*
 * Shows an About dialog whose body is an HTML string resource with the installed version name
 * filled in. show() swaps in a fresh AboutDialogFragment in one transaction, replacing any dialog
 * already registered under the same tag. The fragment then builds an AlertDialog around a TextView
 * whose links can be tapped.
 */
package ru.ok.streamer.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.ok.live.R;

class AboutDialogHelper {

    /**
     * Removing the previous fragment in the same transaction leaves at most one About dialog under
     * the tag. The back stack entry lets Back undo the add. commitAllowingStateLoss does not throw
     * when called after state is saved, but the change may then be lost on restore.
     */
    static void show(final Activity activity) {
        final FragmentManager fm = activity.getFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment prev = fm.findFragmentByTag(AboutDialogFragment.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.add(new AboutDialogFragment(), AboutDialogFragment.TAG);
        ft.commitAllowingStateLoss();
    }

    public static class AboutDialogFragment extends DialogFragment {

        /**
         * Used both by show() to find an existing dialog and to register the new one.
         */
        private static final String TAG = "dialog_about";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Kept when the package lookup fails or the package has no versionName.
            String versionName = "N/A";
            final PackageManager pm = getActivity().getPackageManager();
            final String pn = getActivity().getPackageName();
            try {
                final PackageInfo info = pm.getPackageInfo(pn, 0);
                if (info.versionName != null) {
                    versionName = info.versionName;
                }
            } catch (final PackageManager.NameNotFoundException ex) {
            }
            final SpannableStringBuilder sb = new SpannableStringBuilder();
            // The version is put into the resource's format placeholder before HTML parsing, so
            // the resource's markup becomes styled spans and links.
            sb.append(Html.fromHtml(getString(R.string.about_body, versionName)));
            final TextView tv = (TextView) View.inflate(getActivity(), R.layout.dialog_about, null);
            tv.setText(sb);
            // Without a movement method, link spans from the HTML render but do not respond to
            // taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            return new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom_Background)
                    .setTitle(R.string.title_about)
                    .setView(tv)
                    .setPositiveButton(R.string.ok, AboutDialogFragment::dismissDialog)
                    .create();
        }

        /**
         * Its signature matches DialogInterface.OnClickListener, so it can serve as the OK button
         * listener.
         */
        private static void dismissDialog(final DialogInterface dialog, final int which) {
            dialog.dismiss();
        }

    }
}
