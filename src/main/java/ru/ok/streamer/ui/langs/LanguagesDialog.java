/*
 * Shows a dialog in which the user checks languages from a list, then sends the checked ones to
 * ApiService and closes. onViewCreated binds the views, shows the loading state and starts loader
 * 0. onLoadFinished either fills the adapter or clears it and picks an error look for the empty
 * view. An adapter observer switches between the list and the empty view whenever the item count
 * changes. The empty view's button restarts the loader, and the bottom button saves and dismisses.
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
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ok.android.api.a.movies.ListResult;
import ok.android.api.languages.SetLanguagesOperation;
import ok.android.api.loader.LoadError;
import ok.android.api.service.ApiService;
import ok.android.utils.error.ErrorType;

import ru.ok.json2.DebugLog;
import ru.ok.parcel.StringPairItem;
import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public class LanguagesDialog extends DialogFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<ListResult<StringPairItem>>{

    private RecyclerView langsList;
    private LanguagesAdapter adapter;
    private SmartEmptyViewAnimated emptyView;
    private Button nextButton;

    private View rootView;

    public static LanguagesDialog newInstance(){
        return new LanguagesDialog();
    }

    @Override
    public int getTheme() {
        // Dialog style without a background of its own; the window background is also made
        // transparent in onCreateDialog.
        return R.style.AlertDialogCustom_NoBackground;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_langs,container,false);
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // The title feature has to be requested before the dialog gets its content, which is why
        // this is done here and not in onViewCreated.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nextButton = view.findViewById(R.id.next);
        // Stays disabled until a load succeeds, so nothing can be saved while the list is still
        // loading.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this::onNextClicked);

        langsList = view.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);
        langsList.setLayoutManager(layoutManager);
        langsList.setScrollbarFadingEnabled(false);

        adapter = new LanguagesAdapter();
        // Unregistered in onDestroyView(), so the observer does not outlive the views it toggles.
        adapter.registerAdapterDataObserver(adapterObserver);
        langsList.setAdapter(adapter);

        emptyView = view.findViewById(R.id.empty_view);
        emptyView.setType(EmptyViewPresets.languagesEmpty);
        // This listener is the retry path; see onClick at the end of the class.
        emptyView.setButtonClickListener(this);

        nextButton.setText(R.string.save);
        nextButton.setEnabled(false);
        // setOnClickListener replaces the listener set at the top of this method, so clicks reach
        // onSaveClicked. Both handlers end in saveLanguagesAndDismiss.
        nextButton.setOnClickListener(this::onSaveClicked);

        // The loading state is set before initLoader, because a loader that already holds data can
        // call onLoadFinished right away and switch the state to loaded.
        showLoading();
        getLoaderManager().initLoader(0,null,this);
    }

    private void onNextClicked(View v){
        saveLanguagesAndDismiss();
    }

    private void onSaveClicked(View v){
        saveLanguagesAndDismiss();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The cast requires that the parent of the inflated layout is a FrameLayout. The params
        // are changed in place, and the dialog is centred and given the width from
        // computeDialogWidth.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        params.gravity = Gravity.CENTER;
        params.width = computeDialogWidth(getActivity());
    }

    /**
     * Takes the shorter side of the display and subtracts UiUtils.dpToPx(activity, 32) on each
     * side. For example, on a 1080x1920 display where that call returns 96, the width is 1080 -
     * 192 = 888.
     */
    public static int computeDialogWidth(FragmentActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();

        return Math.min(display.getWidth(), display.getHeight()) - (2 * UiUtils.dpToPx(activity, 32));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        adapter.unregisterAdapterDataObserver(adapterObserver);
    }

    /**
     * Reacts only to onChanged, not to range notifications. The visibility checks switch views
     * only when the state actually flips.
     */
    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            if (adapter.getItemCount() == 0){
                DebugLog.debug("List is empty");
                if (emptyView.getVisibility() != View.VISIBLE) {
                    showEmptyState();
                }
            } else {
                DebugLog.debug("List is not empty");
                if (emptyView.getVisibility() == View.VISIBLE) {
                    showLangsList();
                }
            }
        }
    };

    /**
     * The request is sent only while an activity is available, and dismiss() runs either way.
     */
    private void saveLanguagesAndDismiss(){
        Activity activity = getActivity();
        if (activity != null) {
            // Only the checked languages are sent; the second argument to buildArgs is passed as
            // null.
            Bundle args = SetLanguagesOperation.buildArgs(adapter.getCheckedLanguages(), null);
            Intent setLanguagesIntent = new Intent(activity, ApiService.class);
            setLanguagesIntent.putExtras(args);
            activity.startService(setLanguagesIntent);
        }
        // Reached even without an activity, so the dialog always closes.
        dismiss();
    }

    @Override
    public Loader<ListResult<StringPairItem>> onCreateLoader(int id, Bundle args) {
        return new LanguagesLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<ListResult<StringPairItem>> loader, ListResult<StringPairItem> languageResult) {
        // The loading state ends before the result is checked, on both the success and the error
        // path.
        showLoaded();
        if (languageResult.hasError()){
            LoadError error = languageResult.getError();
            DebugLog.debugFormat("Failed to load data: %s", error.getType());
            // The list is emptied so the empty view can show the error look chosen below, and the
            // save button is disabled again.
            adapter.clearLanguages();
            emptyView.setType(mapErrorToViewType(error.getType()));
            nextButton.setEnabled(false);
        } else {
            DebugLog.debug("Data successfully loaded");
            List<StringPairItem> languages = languageResult.getValue();

            if (languages == null) {
                // A missing value is treated as an empty list, so the observer shows the empty
                // state instead of failing.
                languages = new ArrayList<>();
            }

            // The device language code, for example "de", is compared with each item's title. Only
            // the first item whose title equals it gets checked.
            String defaultLang = Locale.getDefault().getLanguage();

            // Preselect the device language unless it is Russian or English
            if (!TextUtils.isEmpty(defaultLang) && !defaultLang.equals("ru") && !defaultLang.equals("en")) {
                for (StringPairItem language : languages) {
                    if (defaultLang.equals(language.title)) {
                        language.checked = true;
                        break;
                    }
                }
            }

            adapter.submitItems(languages);

            // Restores the normal empty look in case an earlier failed attempt set an error type.
            emptyView.setType(EmptyViewPresets.languagesEmpty);
            // Enabled even when the list is empty.
            nextButton.setEnabled(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<ListResult<StringPairItem>> loader) {

    }

    protected void showEmptyState(){
        emptyView.setVisibility(View.VISIBLE);
        langsList.setVisibility(View.GONE);
    }

    protected void showLangsList(){
        emptyView.setVisibility(View.GONE);
        langsList.setVisibility(View.VISIBLE);
    }

    /**
     * A null type maps to emptyType. SERVER_NOT_FOUND, NO_INTERNET and TRANSPORT map to
     * defaultType, and every other type maps to the languages preset.
     */
    private SmartEmptyViewAnimated.ViewType mapErrorToViewType(ErrorType errorType){
        if (null == errorType){
            return SmartEmptyViewAnimated.emptyType;
        }

        switch (errorType){
            case SERVER_NOT_FOUND:
            case NO_INTERNET:
            case TRANSPORT:
                return SmartEmptyViewAnimated.defaultType;
        }

        return EmptyViewPresets.languagesEmpty;
    }

    protected final void showLoading(){
        // The null check lets this run before onViewCreated has bound emptyView.
        if (null != emptyView){
            emptyView.setState(SmartEmptyViewAnimated.State.LOADING);
        }
    }

    protected final void showLoaded(){
        if (null != emptyView){
            emptyView.setState(SmartEmptyViewAnimated.State.LOADED);
        }
    }

    @Override
    public void onClick(View v) {
        showLoading();
        getLoaderManager().restartLoader(0, null,this);
    }
}
