/*
 * Shows a profile as a centered dialog with no title, filled from a loader with id 0 whose
 * callbacks come from subclasses. onViewCreated finds the views and hides the data views until
 * bindProfile fills them. Anonymous profiles get only a tinted placeholder, and the loader never
 * starts for them. A tap on the subscribe button runs SubscribeTask off the main thread. When the
 * task ends without an exception, the loader restarts so fresh data is bound again. The subscribed
 * field holds the state the button shows, and the next tap inverts it.
 */
package ru.ok.streamer.ui.profile;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import java.lang.ref.WeakReference;

import ok.android.client.ApiClient;
import ru.ok.android.util2.NumberFormatter;
import ru.ok.request.BaseRequest;
import ru.ok.json.JsonBody;
import ru.ok.response.SuccessUtils;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.chat.message.TextMessage;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

/**
 * D is the loader's data type. The fragment registers itself as the callbacks for loader 0, so
 * subclasses implement onCreateLoader, onLoadFinished and onLoaderReset.
 */
public abstract class BaseProfileFragment<D> extends DialogFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<D> {

    protected TextView nameView;
    protected ImageGlideUrlView avatarView;
    protected View onlineView;
    private View dividerView;
    protected TextView videoCountView;
    protected TextView friendsCountView;
    protected TextView locationView;
    protected TextView subscribeText;
    protected View subscribeContainer;

    protected ImageView subscribeIcon;
    /**
     * Last known subscription state. bindProfile and SubscribeTask set it, and toggleSubscription
     * inverts it to choose the next request.
     */
    protected boolean subscribed;
    private View progressBar;
    private View menuView;
    /**
     * Held weakly so the dialog does not keep the message alive. It stays null until setProfile
     * gets a non-null value.
     */
    protected WeakReference<TextMessage> profileRef;
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_profile_quick, container, false);
        return rootView;
    }

    /**
     * Restarting, rather than initializing, throws away any earlier result so the load runs again.
     * It is skipped while the fragment has no activity.
     */
    private void restartLoader() {
        if (getActivity() != null) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Anonymous profiles have nothing to load. Other profiles reload on every resume, which
        // also picks up changes made while another screen was in front, such as the session screen
        // opened by toggleSubscription.
        if (!isAnonymous()) {
            restartLoader();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarView = (ImageGlideUrlView) view.findViewById(R.id.avatar);
        nameView = (TextView) view.findViewById(R.id.name);
        locationView = (TextView) view.findViewById(R.id.location);
        videoCountView = (TextView) view.findViewById(R.id.video_count);
        friendsCountView = (TextView) view.findViewById(R.id.friends_count);
        subscribeContainer = view.findViewById(R.id.subscribe_container);
        subscribeText = (TextView) subscribeContainer.findViewById(R.id.subscribe);
        subscribeIcon = (ImageView) subscribeContainer.findViewById(R.id.subscribe_icon);
        View countersContainer = view.findViewById(R.id.counters_container);
        avatarView.setOnClickListener(this);
        nameView.setOnClickListener(this);
        locationView.setOnClickListener(this);
        friendsCountView.setOnClickListener(this);
        countersContainer.setOnClickListener(this);
        dividerView = view.findViewById(R.id.divider);
        // Stays disabled until updateSubscribeButton enables it, so a tap before the profile is
        // bound cannot start a request.
        subscribeContainer.setEnabled(false);
        // The subscribe container has its own handler and does not go through onClick.
        subscribeContainer.setOnClickListener(v -> toggleSubscription(v));

        progressBar = view.findViewById(R.id.progress_bar);

        nameView.setText(getDisplayName());
        dividerView.setVisibility(View.INVISIBLE);
        // Anonymous profiles keep only the name and a placeholder avatar. The progress bar is
        // hidden at once because no load will replace it.
        if (isAnonymous()) {
            progressBar.setVisibility(View.GONE);
            subscribeContainer.setVisibility(View.GONE);
            ((View) subscribeText.getParent()).setVisibility(View.GONE);
            countersContainer.setVisibility(View.GONE);
            locationView.setVisibility(View.GONE);
            int color = ru.ok.streamer.ui.comments.ViewersAdapter.randomColor();
            // mutate() gives this drawable its own state, so the random color filter does not tint
            // other uses of the same resource.
            Drawable placeholder = getResources().getDrawable(R.drawable.ic_profile_empty).mutate();
            placeholder.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            avatarView.setImageDrawable(placeholder);
        } else {
            // Invisible views still take their space until bindProfile shows them, so the layout
            // does not jump when data arrives.
            nameView.setVisibility(View.INVISIBLE);
            subscribeContainer.setVisibility(View.INVISIBLE);
        }
        onlineView = view.findViewById(R.id.online);
        // The view is removed from its parent rather than hidden, so updateForOrientation setting
        // it VISIBLE in portrait cannot make it reappear.
        if (!isOnline()) {
            ((ViewGroup) onlineView.getParent()).removeView(onlineView);
        }
        // Applies the current orientation once here; later changes arrive through
        // onConfigurationChanged.
        updateForOrientation(getResources().getConfiguration());

        menuView = view.findViewById(R.id.menu);
    }

    /**
     * Without an auth token, this opens the session screen instead of sending a request. Otherwise
     * the task gets the inverse of the shown state, so a tap on a subscribed profile unsubscribes.
     */
    private void toggleSubscription(View v) {
        if (AccountUtils.isAuthTokenEmpty(getContext())) {
            SessionLauncher.startSessionCreate(getActivity(), true);
        } else {
            SubscribeTask subscribeTask = new SubscribeTask();
            subscribeTask.execute(!subscribed);
        }
    }

    private String getDisplayName() {
        return isAnonymous() ? getResources().getString(R.string.anonim_user_short) : getFullName();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateForOrientation(newConfig);
    }

    /**
     * Landscape hides the avatar and the online indicator; portrait shows both again.
     */
    private void updateForOrientation(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            avatarView.setVisibility(View.GONE);
            onlineView.setVisibility(View.GONE);
        } else {
            avatarView.setVisibility(View.VISIBLE);
            onlineView.setVisibility(View.VISIBLE);
        }
    }

    private void loadAvatar(String url) {
        avatarView.loadUrl(url, getPlaceholderRes());
    }

    private String getFullName() {
        // Bundle.getString gives null when the "full_name" key is absent, which leaves the name
        // view empty.
        return getArguments().getString("full_name");
    }

    // Joins both parts with ", ", skipping empty ones.
    static String joinNonEmpty(String first, String second) {
        // Null counts as empty here. Examples: ("A", "B") gives "A, B", ("", "B") gives "B", ("A",
        // null) gives "A", and two empty parts give "".
        boolean firstEmpty = TextUtils.isEmpty(first);
        boolean secondEmpty = TextUtils.isEmpty(second);
        String text = firstEmpty ? "" : first;
        if (!firstEmpty && !secondEmpty) {
            text += ", ";
        }
        if (!secondEmpty) {
            text += second;
        }
        return text;
    }

    /**
     * Resource id passed to avatarView.loadUrl together with the avatar URL.
     */
    protected abstract int getPlaceholderRes();

    /**
     * countPlurals is a plurals resource id, not a count. Must run on the main thread after
     * onViewCreated, because every view field is used.
     */
    protected void bindProfile(String locationFirst, String locationSecond, int countPlurals, int friendsCount, int videoCount,
                               boolean subscribed, String avatar) {
        nameView.setVisibility(View.VISIBLE);
        String location = joinNonEmpty(locationFirst, locationSecond);
        locationView.setText(location);
        Resources resources = getResources();
        NumberFormatter numberFormatter = new NumberFormatter();
        String friendsCountStr = numberFormatter.format(friendsCount);
        String videoCountStr = numberFormatter.format(videoCount);
        // Both counts are formatted for display but passed raw to getQuantityString to pick the
        // plural form. The friends count uses the resource id from the caller, while the video
        // count always uses streams_count.
        friendsCountView.setText(resources.getQuantityString(countPlurals, friendsCount, friendsCountStr));
        videoCountView.setText(resources.getQuantityString(R.plurals.streams_count, videoCount, videoCountStr));

        // Stored before the button is styled, so the next toggle inverts exactly the state now
        // shown.
        this.subscribed = subscribed;
        updateSubscribeButton(subscribeContainer, subscribeText, subscribeIcon, subscribed);
        showView(nameView);
        showView(friendsCountView);
        showView(videoCountView);
        showView(locationView);
        // Own profiles never show the subscribe button; it stays INVISIBLE from onViewCreated.
        if (!isOwnProfile()) {
            showView(subscribeContainer);
        }
        showView(dividerView);
        loadAvatar(avatar);

        // The menu gets a handler and is shown only when hasMenu() is true; otherwise the menu
        // view is left untouched.
        if (hasMenu()) {
            menuView.setOnClickListener(v -> onMenuClick(v));
            showView(menuView);
        }

        // Fades the spinner out and takes it out of layout only once the fade ends. The property
        // animator starts by itself, so no start() call is needed.
        progressBar.animate().alpha(0.0f).withEndAction(() -> hideProgress());
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private boolean isOnline() {
        return getArguments().getBoolean("online", false);
    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    protected abstract boolean isOwnProfile();

    @Override
    public void onClick(View v) {
        // Only the friends counter opens subscribers. The avatar, the name, the location and the
        // counters container all pass false.
        if (v.getId() == R.id.friends_count) {
            onCounterClick(true);
        } else {
            onCounterClick(false);
        }
    }

    protected abstract void onCounterClick(boolean openSubscribers);

    /**
     * Works only on the views passed in, not on fragment state. It is what re-enables the
     * container that onViewCreated and SubscribeTask disable.
     */
    public static void updateSubscribeButton(View subscribeContainer, TextView subscribeText, ImageView subscribeIcon, boolean subscribed) {
        subscribeContainer.setEnabled(true);
        if (subscribed) {
            subscribeText.setText(R.string.you_subsribe);
            subscribeContainer.setBackgroundResource(R.drawable.collorfull_button_gray);
            subscribeText.setTextColor(subscribeText.getResources().getColor(R.color.gray_99));
            subscribeIcon.setImageResource(R.drawable.ic_subscribe_done);
            subscribeIcon.setColorFilter(subscribeIcon.getResources().getColor(R.color.gray_99));
            subscribeIcon.setVisibility(View.VISIBLE);
        } else {
            subscribeText.setText(R.string.subscribe);
            subscribeContainer.setBackgroundResource(R.drawable.collorfull_button);
            subscribeText.setTextColor(subscribeText.getResources().getColor(R.color.white));
            subscribeIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getTheme() {
        return R.style.AlertDialogCustom_NoBackground;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // FEATURE_NO_TITLE has to be requested before the dialog's content view is set, and
        // DialogFragment sets it after this method returns. The transparent background leaves only
        // the inflated layout visible.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Centers the content and sets its width from calculateDialogWidth. The cast assumes the
        // parent lays the root out as a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = calculateDialogWidth(getActivity());
    }

    // Shorter screen side minus a 32dp margin on each side.
    public static int calculateDialogWidth(FragmentActivity activity) {
        // Example: on a 1080 x 1920 px screen where dpToPx gives 96 for 32, the shorter side is
        // 1080 and the result is 1080 - 192 = 888. Using the shorter side keeps the width the same
        // after rotation.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return Math.min(point.x, point.y) - UiUtils.dpToPx(activity, 32) * 2;
    }

    public void setProfile(TextMessage profile) {
        // A null profile is ignored and the earlier reference is kept.
        if (profile != null) {
            this.profileRef = new WeakReference<>(profile);
        }
    }

    protected abstract BaseRequest createSubscribeRequest();

    protected abstract BaseRequest createUnsubscribeRequest();

    protected abstract void onSubscriptionChanged(boolean subscribed);

    /**
     * The base class never treats a profile as anonymous. An override that returns true makes
     * onViewCreated show the placeholder layout and stops onResume from loading.
     */
    public boolean isAnonymous() {
        return false;
    }

    protected abstract boolean hasMenu();

    /**
     * Empty by default. It is only reached when hasMenu() is true and the menu view is tapped.
     */
    protected void onMenuClick(View v) {

    }

    /**
     * Runs one subscribe or unsubscribe call off the main thread. The parameter is the wanted
     * state, and the result is that state on success, false on an unsuccessful response, or null
     * after an exception.
     */
    private class SubscribeTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks repeated taps while the request runs.
            subscribeContainer.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            final boolean subscribe = params[0];
            try {
                BaseRequest request = subscribe ? createSubscribeRequest() : createUnsubscribeRequest();
                JsonBody response = ApiClient.getInstance().execute(request);
                boolean success = SuccessUtils.isSuccess(response);
                DebugLog.debugFormat("Response: %s", response);
                if (!success) {
                    return false;
                }
                // Runs on the worker thread before onPostExecute, so overrides must not touch
                // views.
                onSubscriptionChanged(subscribe);
                return subscribe;
            } catch (Exception ex) {
                DebugLog.error(ex);
                // null tells onPostExecute that nothing is known about the state on the server.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean subscribed) {
            super.onPostExecute(subscribed);
            // A non-null result is stored and the loader restarts, while the button stays disabled
            // until updateSubscribeButton runs again. After an exception, the button is only
            // re-enabled and the shown state is kept.
            if (subscribed != null) {
                BaseProfileFragment.this.subscribed = subscribed;
                restartLoader();
            } else {
                subscribeContainer.setEnabled(true);
            }
        }
    }
}
