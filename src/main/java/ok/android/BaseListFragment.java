package ok.android;

/**
 * A list screen whose items come from the subclass's own source (view model or loader): the
 * subclass sets the adapter on {@link #recyclerView} and reports its data through the base hooks.
 */
public abstract class BaseListFragment extends BaseRecyclerFragment {
}
