/*
 * Loads donations, has them priced, and shows them in a grid, passing taps on to the host. The
 * host context supplies the click listener and the DonationHelper source in onAttach. On a first
 * start with an empty adapter, a loader fetches donations through DonationHelper.loadPrices;
 * onLoadFinished asks the host's helper to fillPrices, and the priced pairs arrive in onPrices,
 * which fills the adapter. A selected donate lives in a field and in the arguments Bundle and is
 * saved with the items. After every scroll event, and whenever a donate is selected, the grid
 * scrolls to that donate if its row is not laid out.
 */
package ru.ok.streamer.ui.donation;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ok.android.api.loader.BaseLoader;
import ru.ok.live.R;
import ru.ok.model.donate.Donate;

public final class DonatesFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<Donate>>, DonationHelper.PricesCallback {

    /**
     * Creates new fragment instance
     */
    public static DonatesFragment newInstance() {
        // The arguments Bundle starts empty but gives setSelectedDonate and getSelectedDonate a
        // place to store the selection.
        final DonatesFragment f = new DonatesFragment();
        final Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    /**
     * Set only when the host context implements the interface; cleared in onDetach.
     */
    private DonatesSourceProvider sourceProvider;
    private OnDonateClickListener clickListener;
    private DonatesAdapter donatesAdapter;
    private Donate selectedDonate;
    private RecyclerView recyclerView;
    private RecyclerView.OnScrollListener scrollListener;
    private View progressBar;
    private View errorStub;
    private View contentView;

    /**
     * Wraps this fragment as the prices callback handed to fillPrices; released in onDestroy.
     */
    private DonationHelper.WeakCallbacks contentHelper;

    public DonatesFragment() {
    }

    /**
     * Stored in both the field and the arguments; null clears the stored selection and skips the
     * scroll.
     */
    public void setSelectedDonate(Donate donate) {
        selectedDonate = donate;
        Bundle args = getArguments();
        if (args!=null) args.putParcelable("donate", donate);
        if (donate!=null) scrollToSelectedDonate();
    }

    /**
     * Returns null when the donate is not in the adapter, when the view is gone, or when its row
     * is not laid out.
     */
    public View findDonateView(Donate donate) {
        final int position = positionOf(donate);
        if (position==-1) return null;

        View c = recyclerView.getLayoutManager().findViewByPosition(position);
        if (c == null) return null;

        RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(c);
        if (holder!=null) {
            return holder.itemView;
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that implements neither interface leaves both fields null, so taps are dropped
        // and onLoadFinished skips pricing.
        if (context instanceof OnDonateClickListener) {
            clickListener = (OnDonateClickListener) context;
        }
        if (context instanceof DonatesSourceProvider) {
            sourceProvider = (DonatesSourceProvider) context;
        }
    }

    @Override
    public void onDetach() {
        this.sourceProvider = null;
        this.clickListener = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        donatesAdapter = new DonatesAdapter();
        donatesAdapter.setDonateListener((donate, label, view) -> onDonateClicked(donate, label, view));

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final DonatesFragment fragment = DonatesFragment.this;
                // Posted, so the check runs only after this scroll callback has returned.
                recyclerView.post(() -> scrollToSelected(fragment));
            }

            private void scrollToSelected(DonatesFragment fragment) {
                fragment.scrollToSelectedDonate();
            }
        };

        this.contentHelper = new DonationHelper.WeakCallbacks(null, this, null, null);
    }

    private void onDonateClicked(Donate donate, String label, View view) {
        OnDonateClickListener listener = clickListener;
        if (listener!=null) {
            listener.onDonateClick(this, donate, label, view);
        }
    }

    @Override
    public void onDestroy() {
        this.contentHelper.clear();
        this.contentHelper = null;
        this.scrollListener = null;
        donatesAdapter.setDonateListener(null);
        donatesAdapter = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_donates, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.progress_bar);
        errorStub = view.findViewById(R.id.error_stub);
        contentView = view.findViewById(R.id.content);

        final Resources res = getResources();
        final int columnCount = res.getInteger(R.integer.donates_recycler_columns_number);

        recyclerView = view.findViewById(R.id.recycler);
        // GridLayoutManager extends LinearLayoutManager, and the cast in scrollToSelectedDonate
        // relies on that.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnCount, GridLayoutManager.VERTICAL, false));
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(donatesAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On recreation, the items and the selection come from the saved Bundle and no loader is
        // started.
        if (savedInstanceState != null) {
            donatesAdapter.restoreState(savedInstanceState);
            setSelectedDonate((Donate) savedInstanceState.getParcelable("donate"));
        } else if (donatesAdapter.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // getSelectedDonate falls back to the arguments when the field is unset.
        outState.putParcelable("donate", getSelectedDonate());
        donatesAdapter.saveState(outState);
    }

    @Override
    public void onDestroyView() {
        recyclerView.setAdapter(null);
        recyclerView.removeOnScrollListener(scrollListener);
        // With recyclerView null, positionOf returns -1, so scrolling and findDonateView do
        // nothing until a new view is created.
        recyclerView = null;
        super.onDestroyView();
    }

    // region loader

    @Override
    public Loader<List<Donate>> onCreateLoader(int i, Bundle bundle) {
        return new DonatesLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<List<Donate>> loader, List<Donate> donates) {
        final DonatesSourceProvider sourceProvider = this.sourceProvider;
        // A helper is requested only with a provider and a non-empty list; otherwise the error
        // stub appears only when DonationHelper.limitReached is set, and the progress bar stays
        // up.
        DonationHelper content = sourceProvider!=null && !donates.isEmpty() ? sourceProvider.provideContent() : null;
        if (content==null) {
            if (DonationHelper.limitReached) {
                contentView.setVisibility(View.GONE);
                errorStub.setVisibility(View.VISIBLE);
            }
        } else {
            content.fillPrices(donates, contentHelper);
        }
    }

    @Override
    public void onPrices(List<Pair<Donate, String>> commonDonates) {
        // Hides progress and error once priced items exist.
        progressBar.setVisibility(View.INVISIBLE);
        errorStub.setVisibility(View.GONE);
        donatesAdapter.setItems(commonDonates);
    }

    @Override
    public void onLoaderReset(Loader<List<Donate>> loader) {
        // nop
    }

    // endregion

    // region Recycler view scrolling

    private void scrollToSelectedDonate() {
        // For example, with rows 4 to 11 visible and the selection at 20, no view is found, 20 >
        // 11, so the grid scrolls; a laid-out row or an empty grid (first == -1) causes no scroll.
        final int position = positionOf(getSelectedDonate());
        if (position==-1) return;

        final LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        View c = lm.findViewByPosition(position);
        if (c != null) return;

        final int first = lm.findFirstVisibleItemPosition();
        final int last = first!=-1 ? lm.findLastVisibleItemPosition() : -1;
        if (last!=-1 && (first>position || position>last)) {
            lm.scrollToPosition(position);
        }
    }

    private int positionOf(Donate donate) {
        // -1 when nothing is selected or no view exists.
        if (donate==null || recyclerView ==null) return -1;
        return donatesAdapter.indexOfDonate(donate);
    }

    private Donate getSelectedDonate() {
        // Lazily falls back to the arguments, where setSelectedDonate also writes.
        if (selectedDonate==null) {
            Bundle args = getArguments();
            selectedDonate = args!=null ? (Donate) args.getParcelable("donate") : null;
        }
        return selectedDonate;
    }

    // endregion

    public interface OnDonateClickListener {
        void onDonateClick(DonatesFragment fragment, Donate donate, String label, View selectedItem);
    }

    public interface DonatesSourceProvider {
        /**
         * Supplies the helper that prices the loaded donations; a null return makes onLoadFinished
         * skip pricing.
         */
        DonationHelper provideContent();
    }

    /**
     * Its background result is the list from DonationHelper.loadPrices, which onLoadFinished
     * receives.
     */
    private static final class DonatesLoader extends BaseLoader {

        DonatesLoader(Context context) {
            super(context);
        }

        @Override
        public Object loadInBackground() {
            return loadDonates();
        }

        public List<Donate> loadDonates() {
            return DonationHelper.loadPrices();
        }

    }

}
