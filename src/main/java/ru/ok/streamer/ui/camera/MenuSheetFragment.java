/*
 * Shows a bottom sheet of menu entries picked by id, each id looked up in a static table of title,
 * hint, icon, tint and background colour. The ids come from the arguments, or from saved state
 * after recreation, and are copied into the adapter, which onSaveInstanceState writes back out. A
 * click makes the dialog swallow all further input, waits part of the default animation time,
 * dismisses the sheet, and passes the id to the host if it implements OnMenuSheetItemListener.
 * With more than three items the peek height is set to show three rows and half of another. The
 * dialog also copies the fullscreen flag from its owner activity's window.
 */
package ru.ok.streamer.ui.camera;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import ru.ok.android.util.Optional;
import ru.ok.live.R;
import ru.ok.streamer.ui.karaoke.RippleBackground;

public final class MenuSheetFragment extends BottomSheetDialogFragment {
    static {
        // Runs once when the class loads, before any item inflates its vector icon drawable.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public interface OnMenuSheetItemListener {
        void onMenuSheetItemClicked(int id);
    }

    /**
     * Columns: item id, title string, hint string or 0 for none, icon, icon tint colour or 0 for
     * no tint, circular background colour or 0 for none. An id absent from this table yields a row
     * that onBindViewHolder never fills.
     */
    private static final int[][] menuItems = {
            {R.id.menu_video_filters, R.string.menu_video_filters, R.string.menu_video_filters_hint, R.drawable.ic_video_filters, 0, 0},
            {R.id.menu_donation_target, R.string.menu_donation_target, R.string.menu_donation_target_hint, R.drawable.ic_oks_grey_bg, 0, 0},
            {R.id.menu_karaoke, R.string.menu_karaoke, R.string.menu_karaoke_hint, R.drawable.ic_mic, 0, 0},
            {R.id.menu_karaoke_active, R.string.menu_karaoke, R.string.menu_karaoke_hint, R.drawable.ic_mic, R.color.orange, 0},
            {R.id.menu_karaoke_ripple, R.string.menu_karaoke, R.string.menu_karaoke_hint, R.drawable.ic_mic, R.color.white, R.color.orange},
            {R.id.menu_karaoke_ripple_filters, R.string.menu_karaoke, R.string.menu_karaoke_hint, R.drawable.ic_effects, 0, R.color.orange},
            {R.id.menu_on_clear_screen, R.string.menu_on_clear_screen, R.string.menu_on_clear_screen_hint, R.drawable.ic_on_clear_screen, 0, 0},
            {R.id.menu_off_clear_screen, R.string.menu_off_clear_screen, R.string.menu_off_clear_screen_hint, R.drawable.ic_off_clear_screen, 0, 0},
            {R.id.menu_on_calls, R.string.menu_on_calls, 0, R.drawable.ic_on_calls, 0, 0},
            {R.id.menu_off_calls, R.string.menu_off_calls, 0, R.drawable.ic_off_calls, 0, 0},
            {R.id.menu_on_comments, R.string.menu_on_comments, 0, R.drawable.ic_on_comments, 0, 0},
            {R.id.menu_off_comments, R.string.menu_off_comments, 0, R.drawable.ic_off_comments, 0, 0},
            {R.id.menu_on_beauty, R.string.menu_on_beauty, 0, R.drawable.ic_beauty_on, 0, 0},
            {R.id.menu_off_beauty, R.string.menu_off_beauty, 0, R.drawable.ic_beauty_off, 0, 0},
            {R.id.menu_share, R.string.menu_share, 0, R.drawable.ic_share_grey, 0, 0},
            {R.id.menu_photo, R.string.menu_photo, 0, R.drawable.ic_screenshot, 0, 0},
            {R.id.menu_flashlight, R.string.menu_flashlight, 0, R.drawable.ic_flashlight, 0, 0},
    };

    private RecyclerView recyclerView;
    private MenuSheetAdapter adapter;

    private OnMenuSheetItemListener listener;

    public static MenuSheetFragment newInstance(ArrayList<Integer> menuIds) {
        MenuSheetFragment fragment = new MenuSheetFragment();

        Bundle args = new Bundle();
        args.putIntegerArrayList("menu_ids", menuIds);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns the typed dialog so onItemClicked can cast getDialog() and set consumeTouches on it.
     */
    public MenuSheetDialog createDialog(Bundle savedInstanceState) {
        return new MenuSheetDialog(getContext(), getTheme());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(savedInstanceState);
    }

    private ArrayList<Integer> getMenuIds() {
        Bundle args = getArguments();
        return args != null ? args.getIntegerArrayList("menu_ids") : null;
    }

    public static void show(FragmentManager fragmentManager, ArrayList<Integer> menuIds) {
        MenuSheetFragment fragment = newInstance(menuIds);
        fragment.show(fragmentManager, "MenuSheet");
    }

    /**
     * Dismisses every MenuSheetFragment currently in the manager; other fragments are left alone,
     * and a null fragment list is skipped.
     */
    public static void dismissAllMenus(FragmentManager fragmentManager) {
        Optional.ofNullable(fragmentManager.getFragments())
                .ifPresent(MenuSheetFragment::dismissMenus);
    }

    private static void dismissMenus(List<Fragment> dialogs) {
        for (Fragment dialog : dialogs) {
            if (dialog instanceof MenuSheetFragment) {
                ((DialogFragment) dialog).dismiss();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the attaching context implements the interface; otherwise
        // a click just dismisses the sheet.
        if (context instanceof OnMenuSheetItemListener) {
            listener = (OnMenuSheetItemListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<Integer> menuIds;
        // Saved state wins over the arguments; it holds the adapter's copy written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            menuIds = savedInstanceState.getIntegerArrayList("menu_ids");
        } else {
            menuIds = getMenuIds();
        }

        // The adapter reports clicks to onItemClicked, not straight to the host listener, so the
        // delay and dismissal below always run first.
        adapter = new MenuSheetAdapter(menuIds, this::onItemClicked);
    }

    /**
     * consumeTouches is set before the delay so taps and keys, back included, are swallowed until
     * dismissal; with ValueAnimator's default 300 ms duration the delay is about 180 ms.
     */
    private void onItemClicked(int id) {
        ((MenuSheetDialog) getDialog()).consumeTouches = true;
        // dismiss after a fraction of the default animation duration
        getView().postDelayed(() -> dispatchItemClick(id), (long) (0.6 * new ValueAnimator().getDuration()));
    }

    private void dispatchItemClick(int id) {
        // The listener is read before dismiss so the call can still reach the host even if
        // dismissal leads to onDetach nulling the field first.
        OnMenuSheetItemListener listener = this.listener;
        dismiss();

        if (listener != null) {
            listener.onMenuSheetItemClicked(id);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_sheet, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // With three or fewer items the sheet keeps its default peek height.
        if (adapter.getItemCount() > 3) {
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Waits for the first layout that gives the list a nonzero height, then
                    // removes itself so the adjustment runs only once.
                    if (bottom - top > 0) {
                        v.removeOnLayoutChangeListener(this);
                        adjustPeekHeight();
                    }
                }
            });
        }
    }

    private void adjustPeekHeight() {
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int first = layoutManager.findFirstVisibleItemPosition();
            // Only asked for the last visible position when a first one exists; either being
            // NO_POSITION skips the adjustment.
            int last = first != RecyclerView.NO_POSITION ? layoutManager.findLastVisibleItemPosition() : RecyclerView.NO_POSITION;
            if (last != RecyclerView.NO_POSITION) {
                int count = last - first + 1;
                // Example: three visible 60 px rows give height 180, and the peek becomes 180 +
                // 0.5 * 180 / 3 = 210 px.
                if (count > 3) {
                    int height = 0;
                    for (int i = 0; i < 3; i++) {
                        height += layoutManager.findViewByPosition(first + i).getHeight();
                    }
                    // peek three items plus half of an average item
                    BottomSheetBehavior<?> behavior = BottomSheetBehavior.from((View) getView().getParent());
                    behavior.setPeekHeight(height + (int) (0.5f * height / 3));
                    behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the adapter's own copy of the ids, which onCreate reads back on recreation.
        outState.putIntegerArrayList("menu_ids", adapter.menuIds);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is created in onCreate and outlives the view, so it is detached here from
        // the old RecyclerView before the reference is dropped.
        recyclerView.setAdapter(null);
        recyclerView = null;
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialogCustom;
    }

    private static final class MenuSheetAdapter extends RecyclerView.Adapter<MenuItemViewHolder> {
        final ArrayList<Integer> menuIds;
        final OnMenuSheetItemListener listener;

        MenuSheetAdapter(ArrayList<Integer> menuIds, OnMenuSheetItemListener listener) {
            // Copied so later changes to the caller's list do not alter the rows shown.
            this.menuIds = new ArrayList<>(menuIds);
            this.listener = listener;
            // Stable ids are the menu ids themselves, as getItemId returns them.
            setHasStableIds(true);
        }

        @Override
        public int getItemViewType(int position) {
            int id = menuIds.get(position);
            // View type 1 selects the ripple layout for the two karaoke ripple ids; every other id
            // uses the plain layout.
            return id == R.id.menu_karaoke_ripple || id == R.id.menu_karaoke_ripple_filters ? 1 : 0;
        }

        @Override
        public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layoutId = viewType == 0 ? R.layout.item_menu_sheet : R.layout.item_menu_sheet_ripple;
            return new MenuItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
        }

        @Override
        public void onBindViewHolder(MenuItemViewHolder viewHolder, int i) {
            int id = menuIds.get(i);
            // Scans the whole table without stopping, binding every row whose id matches.
            for (int j = 0; j < menuItems.length; j++) {
                int[] data = menuItems[j];
                if (data[0] == id) {
                    viewHolder.bind(data[1], data[2], data[3], data[4], data[5]);
                    viewHolder.itemView.setOnClickListener(v -> onItemClick(id, v));
                }
            }
        }

        private void onItemClick(int id, View view) {
            listener.onMenuSheetItemClicked(id);
        }

        @Override
        public int getItemCount() {
            return menuIds.size();
        }

        @Override
        public long getItemId(int position) {
            return menuIds.get(position);
        }
    }

    private static final class MenuItemViewHolder extends RecyclerView.ViewHolder {
        final RippleBackground rippleBackground;
        final ImageView iconView;
        final TextView labelView;

        MenuItemViewHolder(View itemView) {
            super(itemView);
            rippleBackground = itemView.findViewById(R.id.ripple);
            iconView = itemView.findViewById(R.id.image);
            labelView = itemView.findViewById(R.id.text);
        }

        /**
         * The label is the title alone, or the title, a newline and the hint, each part given its
         * own text size and colour through spans.
         */
        void bind(int title, int hint, int icon, int iconTintColorId, int backgroundColorId) {
            Context context = itemView.getContext();
            Resources res = context.getResources();

            String titleText = res.getString(title);
            String hintText = null;
            CharSequence labelText = titleText;

            String titleFont = res.getString(R.string.font_roboto_regular);
            int titleSize = res.getDimensionPixelSize(R.dimen.menu_sheet_text_size);
            final TextAppearanceSpan titleStyle = new TextAppearanceSpan(titleFont, Typeface.NORMAL, titleSize, ContextCompat.getColorStateList(context, R.color.color_text), null);

            if (hint != 0) {
                hintText = res.getString(hint);
                labelText = titleText + "\n" + hintText;
            }
            SpannableStringBuilder builder = new SpannableStringBuilder(labelText);
            // The title span ends at the title's length, so the newline and the hint fall under
            // the hint span applied below.
            builder.setSpan(titleStyle, 0, titleText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            if (hint != 0) {
                int hintSize = res.getDimensionPixelSize(R.dimen.menu_sheet_hint_size);
                final TextAppearanceSpan hintStyle = new TextAppearanceSpan(titleFont, Typeface.NORMAL, hintSize, ContextCompat.getColorStateList(context, R.color.color_text_2), null);
                builder.setSpan(hintStyle, titleText.length(), builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            labelView.setText(builder);
            iconView.setImageResource(icon);
            // Passing null when the table gives 0 clears any tint left on a recycled icon view.
            ImageViewCompat.setImageTintList(iconView, iconTintColorId != 0 ? ContextCompat.getColorStateList(context, iconTintColorId) : null);

            // Only the ripple layout has this view; for example menu_karaoke_ripple gets an orange
            // oval behind a white-tinted mic icon and starts the ripple.
            if (rippleBackground != null && backgroundColorId != 0) {
                ShapeDrawable background = new ShapeDrawable(new OvalShape());
                background.getPaint().setColor(ContextCompat.getColor(context, backgroundColorId));
                iconView.setBackground(background);
                rippleBackground.start();
            }
        }
    }

    private static final class MenuSheetDialog extends BottomSheetDialog {
        boolean consumeTouches;

        MenuSheetDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Activity activity = getOwnerActivity();
            if (activity != null) {
                Window activityWindow = activity.getWindow();
                // The dialog window is made fullscreen only when the owner activity's window
                // already has FLAG_FULLSCREEN.
                if (activityWindow != null && (activityWindow.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
                    Window dialogWindow = getWindow();
                    if (dialogWindow != null) {
                        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Once consumeTouches is true, each input kind is reported as handled without reaching
            // the dialog; nothing resets the flag before dismissal.
            return consumeTouches || super.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            return consumeTouches || super.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return consumeTouches || super.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return consumeTouches || super.dispatchGenericMotionEvent(event);
        }
    }
}
