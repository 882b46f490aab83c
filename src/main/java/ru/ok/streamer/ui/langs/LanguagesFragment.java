package ru.ok.streamer.ui.langs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import ok.android.api.a.movies.ListResult;
import ok.android.api.languages.SetLanguagesOperation;
import ok.android.api.service.ApiService;
import ru.ok.parcel.StringPairItem;
import ru.ok.streamer.list.BaseListFragment;

/**
 * Spoken-language list without paging. The checked choices are sent to the server from onStop().
 */
public class LanguagesFragment extends BaseListFragment {

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return createLanguagesAdapter();
    }

    public static LanguagesFragment newInstance() {
        return new LanguagesFragment();
    }

    protected boolean supportsPaging() {
        return false;
    }

    protected LanguagesAdapter createLanguagesAdapter(){
        return new LanguagesAdapter();
    }

    @Override
    protected Loader<ListResult<StringPairItem>> createLoader(Bundle args) {
        return new LanguagesLoader(getActivity());
    }

    // Sends the checked languages to the server
    @Override
    public void onStop() {
        super.onStop();
        // Nothing is sent when no activity is attached or the list has not loaded: an empty list
        // has no selection to send and would wipe the saved languages.
        Activity activity = getActivity();
        if (activity != null && ((LanguagesAdapter) adapter).getItemCount() > 0){
            // The current selection is sent even when it is empty. The second argument is null.
            final Bundle bundle = SetLanguagesOperation.buildArgs(((LanguagesAdapter) adapter).getCheckedLanguages(),null);
            Intent pushIntent = new Intent(activity, ApiService.class);
            pushIntent.putExtras(bundle);
            // The send runs in ApiService rather than in this fragment.
            activity.startService(pushIntent);
        }

    }

}
