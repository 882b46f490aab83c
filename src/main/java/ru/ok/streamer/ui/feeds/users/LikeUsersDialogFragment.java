/*
 * Loads the users who liked an item and shows them in the base users dialog, with an animated
 * empty view for the loading, empty and error states. setupViews adds the empty view, registers an
 * observer that swaps between the empty view and the list on each full adapter change, shows
 * loading and starts loader 0. onLoadFinished hands users to the adapter or, on error, picks an
 * empty view type from the error. The empty view's button restarts the loader.
 */
package ru.ok.streamer.ui.feeds.users;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ok.android.api.loader.LoadError;
import ok.android.api.a.movies.ListResult;
import ok.android.utils.error.ErrorType;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.a.like.model.LikeInfo;
import ru.ok.api.video.model.channel.FeedItem;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.model.User;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public class LikeUsersDialogFragment extends BaseUsersDialogFragment implements View.OnClickListener, androidx.loader.app.LoaderManager.LoaderCallbacks<ListResult<FeedItem>> {
    protected SmartEmptyViewAnimated emptyView;
    /**
     * Reacts only to onChanged, the notifyDataSetChanged kind of update; range inserts or removals
     * do not swap the views.
     */
    private final RecyclerView.AdapterDataObserver emptyStateObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // Visibility flips only when it differs from the wanted state, so repeated changes
            // with the same emptiness leave the views as they are.
            if (adapter.getItemCount() == 0) {
                DebugLog.debug("List is empty");
                if (emptyView.getVisibility() != View.VISIBLE) {
                    showEmptyState();
                }
            } else {
                DebugLog.debug("List is not empty");
                if (emptyView.getVisibility() == View.VISIBLE) {
                    showList();
                }
            }
        }
    };

    @Override
    protected void setupViews(final View view, Bundle savedInstanceState) {
        super.setupViews(view, savedInstanceState);
        emptyView = view.findViewById(R.id.empty_view);
        emptyView.setType(EmptyViewPresets.usersNotFound);
        emptyView.setButtonClickListener(this);

        // The observer is registered here and removed in onDismiss, which ties it to the dialog's
        // lifetime.
        adapter.registerAdapterDataObserver(emptyStateObserver);

        showLoading();

        // initLoader reuses an existing loader with id 0 instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        adapter.unregisterAdapterDataObserver(emptyStateObserver);
    }

    private LikeInfo getLikeSummary(){
        // The LikeInfo must be in the arguments under "likeSummary"; without arguments
        // getArguments() returns null.
        return getArguments().getParcelable("likeSummary");
    }

    @Override
    protected String getTitle() {
        return getResources().getString(R.string.likes_title);
    }


    @Override
    public androidx.loader.content.Loader<ListResult<FeedItem>> onCreateLoader(int id, Bundle args) {
        // The loader gets the context, the LikeInfo and the value 50.
        return new LikeUsersLoader(getContext(), getLikeSummary(),50);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<ListResult<FeedItem>> loader, ListResult<FeedItem> data) {
        showLoaded();
        // On error the list is emptied and the empty view shows a type chosen from the error. On
        // success the loaded users go to the adapter.
        if(data.hasError()){
            LoadError error = data.getError();
            DebugLog.debugFormat("Failed to load data: %s", error.getType());
            // Notifying the adapter fires emptyStateObserver, which shows the empty view when the
            // adapter has no items, before its type is set on the next line.
            adapter.notifyDataSetChanged();
            emptyView.setType(mapErrorToEmptyType(error.getType()));
        }else {
            DebugLog.debug("Data successfully loaded");
            List<User> users = new ArrayList<>();
            for (FeedItem item : data.getValue()) {
                // Every loaded item is cast to StreamerGroup and adds its user, in load order.
                users.add(((StreamerGroup) item).getUser());
            }
            showUsers(users);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<ListResult<FeedItem>> loader) {
        DebugLog.debug("loader reset");
    }

    protected void reloadData() {
        showLoading();
        getLoaderManager().restartLoader(0, null, this);
    }

    private SmartEmptyViewAnimated.ViewType mapErrorToEmptyType(ErrorType type) {
        // NO_INTERNET, TRANSPORT and SERVER_NOT_FOUND get the default type, any other error type
        // gets the usersNotFound preset, and a null error type gets the plain empty type.
        if (type != null) {
            switch (type) {
                case NO_INTERNET:
                case TRANSPORT:
                case SERVER_NOT_FOUND:
                    return SmartEmptyViewAnimated.defaultType;
                default:
                    return EmptyViewPresets.usersNotFound;
            }
        }
        return SmartEmptyViewAnimated.emptyType;
    }


    protected final void showLoading() {
        // The null check lets these calls run before setupViews has set emptyView.
        if (emptyView != null) {
            emptyView.setState(SmartEmptyViewAnimated.State.LOADING);
        }
    }

    protected final void showLoaded() {
        if (emptyView != null) {
            emptyView.setState(SmartEmptyViewAnimated.State.LOADED);
        }
    }

    @Override
    public void onClick(View view) {
        // The empty view's button restarts the load through a fresh loader.
        reloadData();
    }

    protected void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    protected void showList() {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.users_load_dialog;
    }
}
