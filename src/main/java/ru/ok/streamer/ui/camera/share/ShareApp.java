/*
 * Base for a share target shown as a toggle. bind fills an AppView from the title and icon
 * resources and the enabled flag in SharingHelper, then handles taps by starting login, toggling
 * the flag, or confirming a logout. Subclasses supply login, logout, sharing and activity-result
 * handling for their service.
 */
package ru.ok.streamer.ui.camera.share;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ru.ok.live.R;

public abstract class ShareApp {
    final String appId;
    private final int titleRes;
    private final int iconRes;
    final SharingHelper helper;

    /**
     * Set by bind and cleared by unbind; subclasses update it when a login completes.
     */
    AppView view;

    ShareApp(String appId, SharingHelper helper, int titleRes, int iconRes) {
        this.appId = appId;
        this.helper = helper;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public void bind(final AppView view, final Fragment fragment, final boolean confirm) {
        this.view = view;
        view.setInfo(view.getContext().getString(titleRes), iconRes);
        view.setChecked(helper.isEnabled(appId));
        view.setOnClickListener(v -> {
            if (isLoggedIn()) {
                // When confirm is set, tapping a checked toggle asks first. Only Yes unchecks it,
                // disables the app in helper and logs out; No leaves everything as it was.
                final boolean wasChecked = view.isChecked();
                final boolean isChecked = !view.isChecked();
                if (confirm && wasChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(R.string.share_title_confirm);

                    builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                        view.setChecked(false);
                        helper.setEnabled(appId, false);
                        logout();
                    });
                    builder.setNegativeButton(R.string.no, null);
                    builder.show();
                } else {
                    view.setChecked(isChecked);
                    helper.setEnabled(appId, isChecked);
                }
            } else {
                // When not logged in, a tap only starts login and leaves the toggle unchanged.
                login(fragment);
            }
        });
    }

    void unbind() {
        view = null;
    }

    protected abstract void login(Fragment f);

    public abstract void share(String title, String url);

    protected abstract boolean isLoggedIn();

    public abstract void logout();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
