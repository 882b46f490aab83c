/*
 * Base for one sharing destination: it binds to an AppView row, shows the target's label and icon,
 * and turns row clicks into sign-in, toggling or sign-out. Subclasses supply the authorization
 * check, the sign-in flow, result handling, posting and sign-out.
 */
package ru.ok.streamer.ui.camera.share;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ru.ok.live.R;

public abstract class SharingTarget {
    final String key;
    final SharingHelper helper;
    /**
     * Current row, set by bind and cleared by unbind; subclasses use it to update the row after
     * sign-in.
     */
    AppView view;

    private final String label;
    private final int iconRes;

    SharingTarget(String key, SharingHelper helper, String label, int iconRes) {
        this.key = key;
        this.helper = helper;
        this.label = label;
        this.iconRes = iconRes;
    }

    public void bind(final AppView app, final Activity activity, final boolean logoutWhenUnselected) {
        this.view = app;
        app.setInfo(label, iconRes);
        app.setChecked(helper.isEnabled(key));
        app.setOnClickListener(v -> onItemClicked(app, logoutWhenUnselected, activity, v));
    }

    void unbind() {
        view = null;
    }

    /**
     * When not signed in, a click only starts sign-in. Otherwise it flips the saved flag and the
     * checkmark, except when unchecking with logoutWhenUnselected set: then a dialog asks first,
     * and nothing changes unless the user confirms.
     */
    private void onItemClicked(final AppView app, boolean logoutWhenUnselected, final Activity activity, View v) {
        if (isAuthorized()) {
            final boolean oldValue = app.isChecked();
            final boolean newValue = !oldValue;
            if (logoutWhenUnselected && oldValue) {
                new AlertDialog.Builder(v.getContext())
                        .setTitle(R.string.share_title_confirm)
                        .setPositiveButton(R.string.yes, (dialog, which) -> onLogoutConfirmed(app, dialog, which))
                        .setNegativeButton(R.string.no, null)
                        .show();
            } else {
                app.setChecked(newValue);
                helper.setEnabled(key, newValue);
            }
        } else {
            startAuth(activity);
        }
    }

    private void onLogoutConfirmed(AppView app, DialogInterface dialog, int which) {
        app.setChecked(false);
        helper.setEnabled(key, false);
        logout();
    }

    protected abstract boolean isAuthorized();

    protected abstract void startAuth(Activity activity);

    public abstract void onAuthResult(int requestCode, int resultCode, Intent data);

    public abstract void share(String title, String url);

    public abstract void logout();

}
