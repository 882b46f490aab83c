/*
 * Shows a dialog that lists languages from a LanguagesLoader and saves the user's choice.
 * onViewCreated wires the views, registers an observer on the adapter and starts loader 0.
 * onLoadFinished either fills the adapter and enables the save button, or clears the adapter and
 * gives the empty view an error type. The observer keeps the recycler and the empty view mutually
 * exclusive according to the adapter's item count. The empty view's button restarts the loader,
 * and the save button passes the selected languages to ApiService and then calls z0().
 */
package ru.ok.streamer.ui.langs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.session.Credential;
import ru.ok.video.annotations.ux.util.ViewUtils;
import ok.android.api.service.ApiService;
import ru.ok.live.R;
import ru.ok.streamer.ui.widget.EmptyStates;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;
import ok.android.api.loader.LoadError;
import ok.android.api.a.movies.ListResult;
import app.language.set.SetLanguagesOperation;
import ui.common.error.ErrorCategory;

public class LangsDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<ListResult<Credential>>, View.OnClickListener {
    private RecyclerView langRecycler;
    private LanguagesAdapter adapter;
    private SmartEmptyViewAnimated emptyView;
    private View rootView;
    private  Button nextButton;

    /**
     * Runs when the adapter reports a whole-data change, and switches views only when the visible
     * one disagrees with the item count, so repeated changes of the same emptiness leave the views
     * alone.
     */
    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            if (adapter.getItemCount() == 0) {
                if (emptyView.getVisibility() != View.VISIBLE) {
                    showEmptyState();
                }
            } else {
                if (emptyView.getVisibility() == View.VISIBLE) {
                    showList();
                }
            }
        }
    };
    /**
     * The width is the shorter screen side minus 32 dp on each side, so it fits in either
     * orientation; for example, if dpToPxInt returns 96 for 32, the margin is 192 and a 1080×1920
     * px screen gives 888 px. The fragment must be attached, or requireActivity throws.
     */
    public static int computeDialogWidth(androidx.fragment.app.Fragment activity) {
        Display display = activity.requireActivity().getWindowManager().getDefaultDisplay();
        int shorterSide = Math.min(display.getWidth(), display.getHeight());
        int margin = ViewUtils.dpToPxInt(activity.requireActivity(), 32) * 2;
        return shorterSide - margin;
    }

    public static LangsDialogFragment newInstance() {
        LangsDialogFragment result = new LangsDialogFragment();
        return result;
    }

    /**
     * The chosen languages are sent to ApiService as an intent and not awaited. z0() runs even
     * when getActivity() is null and no service is started.
     */
    private void saveLanguages(){
        Activity localContext = getActivity();
        if (localContext != null) {
            Bundle params = SetLanguagesOperation.buildArgs(adapter.getSelectedLanguages(), null);
            Intent intent = new Intent(localContext,ApiService.class);
            intent.putExtras(params);
            localContext.startService(intent);
        }
        z0();
    }

    protected void showList(){
        emptyView.setVisibility(View.GONE);
        langRecycler.setVisibility(View.VISIBLE);
    }
    /**
     * Checks for null because the empty view is only assigned in onViewCreated; showLoading below
     * does the same.
     */
    protected final void showLoaded(){
        if (emptyView != null)
            emptyView.setState(SmartEmptyViewAnimated.LoadState.LOADED);
    }
    protected void showEmptyState(){
        emptyView.setVisibility(View.VISIBLE);
        langRecycler.setVisibility(View.GONE);
    }

    protected final void showLoading() {
        if (emptyView != null)
            emptyView.setState(SmartEmptyViewAnimated.LoadState.LOADING);
    }

    /**
     * Unregisters the observer that onViewCreated registered, so the adapter stops calling into
     * this fragment's views.
     */
    @Override
    public void d0() {
        super.d0();
        adapter.unregisterAdapterDataObserver(adapterObserver);
    }

    /**
     * Centres the root view and sets its width to computeDialogWidth by editing its existing
     * FrameLayout params in place; the cast requires the root's parent to give it FrameLayout
     * params.
     */
    @Override
    public void h0()  {
        super.h0();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        params.gravity = Gravity.CENTER;
        params.width =  computeDialogWidth(this);
    }

    /**
     * The no-title feature must be requested before the dialog gets content, which is why it
     * happens here; the transparent window background leaves only the inflated layout visible.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
    /**
     * Only the empty view's button uses this listener; restartLoader discards any earlier result
     * and loads again, whereas initLoader in onViewCreated reuses an existing loader 0.
     */
    @Override
    public void onClick(View v) {
        showLoading();
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public int B0() {
        return R.style.AlertDialogCustom_NoBackground;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_langs, container, false);

        return rootView;
    }

    /**
     * The save button starts disabled and is enabled only by a successful load. The observer is
     * registered before the first load, so changes from that load already drive the list and
     * empty-view switch.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nextButton = view.findViewById(R.id.next);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(view1 -> saveLanguages());

        langRecycler = view.findViewById(R.id.recyclerView);
        langRecycler.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false));
        langRecycler.setScrollbarFadingEnabled(false);

        adapter = new LanguagesAdapter();
        adapter.registerAdapterDataObserver(adapterObserver);
        langRecycler.setAdapter(adapter);


        emptyView = view.findViewById(R.id.empty_view);
        emptyView.setType(EmptyStates.languages);
        emptyView.setButtonClickListener(this);

        nextButton.setText(R.string.save);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(view1 -> saveLanguages());
        showLoading();
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public androidx.loader.content.Loader<ListResult<Credential>> onCreateLoader(int id, Bundle args) {
        return new LanguagesLoader(getActivity());
    }

    /**
     * On error the list is emptied and saving disabled. On success a null value becomes an empty
     * list, and the button is enabled even when that list is empty.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<ListResult<Credential>> loader, ListResult<Credential> result) {
        showLoaded();
        if (result.hasError()) {
            LoadError error = result.getError();
            error.getType();
            adapter.clearItems();
            emptyView.setType(mapErrorToEmptyType(error.getType()));
            nextButton.setEnabled(false);
        } else {
            List<Credential> langs = result.getValue();
            if (langs == null) langs = new ArrayList<>();

            // Preselect the device language unless it is Russian or English.
            String userLanguage = Locale.getDefault().getLanguage();
            if (!TextUtils.isEmpty(userLanguage) && !userLanguage.equals("ru") && !userLanguage.equals("en")) {
                // Only the first credential whose token equals the device language code is marked;
                // for example, language "de" marks the credential with token "de", and no match
                // means no preselection.
                for (Credential credential : langs) {
                    if (userLanguage.equals(credential.token)) {
                        credential.remember = true;
                        break;
                    }
                }
            }
            adapter.setItems(langs);
            emptyView.setType(EmptyStates.languages);
            nextButton.setEnabled(true);
        }

    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<ListResult<Credential>> loader) {
    }

    /**
     * Null maps to ERROR, the three connection-related categories to NO_CONNECTION, and any other
     * category to the type used for a normal language list.
     */
    private SmartEmptyViewAnimated.ViewType mapErrorToEmptyType(final ErrorCategory errType) {
        if (errType != null) {
            switch (errType) {
                case NO_INTERNET:
                case TRANSPORT:
                case SERVER_NOT_FOUND:
                    return SmartEmptyViewAnimated.NO_CONNECTION;
                default:
                    return EmptyStates.languages;
            }
        }
        return SmartEmptyViewAnimated.ERROR;
    }
}
