/*
 * Models one sharing target shown as a checkable row: bind fills an AppView with its title and
 * icon, mirrors the helper's enabled flag for appId, and routes clicks to onItemClicked. A click
 * while logged out hands off to the subclass login; once logged in, it toggles the flag in both
 * view and helper, or, when logoutWhenUnselected is set and the row is checked, first asks for
 * confirmation, then disables and calls logout. Subclasses supply the session check, login result
 * handling, sharing and logout, and may use view between bind and unbind.
 */
package ru.ok.streamer.ui.camera.share;

import android.content.DialogInterface;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.view.View;

import ru.ok.live.R;

public abstract class SharingApp {

    final SharingHelper helper;
    final String appId;
    private final int titleRes;
    private final int iconRes;
    AppView view;

    SharingApp(String appId, SharingHelper helper, int titleRes, int iconRes) {
        this.appId = appId;
        this.helper = helper;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public void bind(final AppView view, final Fragment fragment, final boolean logoutWhenUnselected) {
        this.view = view;
        view.setInfo(view.getContext().getString(titleRes), iconRes);
        view.setChecked(helper.isEnabled(appId));
        view.setOnClickListener(v -> onItemClicked(view, logoutWhenUnselected, fragment, v));
    }

    private void onItemClicked(AppView view, boolean logoutWhenUnselected, Fragment fragment, View v) {
        if (isLoggedIn()) {
            boolean wasChecked = view.isChecked();
            boolean nowChecked = !view.isChecked();
            // Only unchecking can trigger the dialog; checking always applies at once, and
            // answering "No" leaves both view and helper unchanged.
            if (logoutWhenUnselected && wasChecked) {
                new AlertDialog.Builder(v.getContext())
                        .setTitle(R.string.share_title_confirm)
                        .setPositiveButton(R.string.yes, (dialog, which) -> onLogoutConfirmed(view, dialog, which))
                        .setNegativeButton(R.string.no, null)
                        .show();
            } else {
                view.setChecked(nowChecked);
                helper.setEnabled(appId, nowChecked);
            }
        } else {
            // The row stays as it was here; a subclass must check it itself once login finishes.
            login(fragment);
        }
    }

    private void onLogoutConfirmed(AppView view, DialogInterface dialog, int which) {
        view.setChecked(false);
        helper.setEnabled(appId, false);
        logout();
    }

    void unbind() {
        // Subclasses reading view after this see null until the next bind.
        view = null;
    }

    protected abstract void login(Fragment fragment);

    protected abstract boolean isLoggedIn();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void share(String title, String url);

    public abstract void logout();
}
