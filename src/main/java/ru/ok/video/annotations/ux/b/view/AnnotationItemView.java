/*
 * Base card for one annotation item. The constructor inflates the subclass layout, sizes the card
 * to getStartWidth by 92 dp anchored bottom-centre, pads it by 4 dp on every side and sends taps
 * on the card to notifyClick. The adapter supplies listener, callback and style through
 * setListeners, and the current item through setItem. The callback receives onItemSelected each
 * time the view is attached to a window and onItemDeselected when the card is tapped. Subclasses
 * read the protected fields and use renderer to build their own content.
 */
package ru.ok.video.annotations.ux.b.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import ru.ok.video.annotations.R2;
import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.AnnotationList;
import ru.ok.video.annotations.model.item.AnnotationItem;
import ru.ok.video.annotations.ux.AnnotationView;
import ru.ok.video.annotations.ux.Factory;
import ru.ok.video.annotations.ux.lists.AnnotationListView;
import ru.ok.video.annotations.ux.util.ViewUtils;

public abstract class AnnotationItemView<ItemType extends Parcelable & AnnotationItem,
        ItemListType extends AnnotationList<ItemType>, ListenerType> extends FrameLayout {

    private static final int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#AF000000");
    private ItemType item;

    protected AnnotationListView<ItemType, ItemListType, ListenerType> callback;
    protected ListenerType listener;
    protected Annotation style;

    /**
     * The renderer factory is stored before inflation so that subclass constructors can call
     * renderer.create() right after super returns.
     */
    public AnnotationItemView(Context context, Factory<AnnotationView> rendererFactory) {
        super(context);

        this.renderer = rendererFactory;

        // getLayoutId and getStartWidth run here, while the superclass is still being constructed,
        // so subclass instance fields are not yet assigned and overrides must not use them.
        inflate(context, getLayoutId(), this);

        final LayoutParams lp = new FrameLayout.LayoutParams(
                getStartWidth(),
                ViewUtils.dpToPx(context, 92.0F),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
        );

        setLayoutParams(lp);

        int padding = ViewUtils.dpToPx(context, 4);

        setPadding(padding, padding, padding, padding);

        setBackgroundResource(R2.drawable.annotation_item_background);

        // Child views that set their own click listeners take their taps themselves, so only taps
        // on the rest of the card reach notifyClick.
        setOnClickListener(this::onViewClick);
    }

    private void onViewClick(View view) {
        notifyClick();
    }

    /**
     * Creates image renderers. Subclasses make one per image frame in their constructor.
     */
    protected final Factory<AnnotationView> renderer;

    /**
     * Returns an unrounded float. For example, 4 dp at a density of 2.0 gives 8.0 px.
     */
    protected float dpToPx(float dp) {
        Resources r = getContext().getResources();

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public abstract int getStartWidth();

    protected abstract int getLayoutId();

    public void setListeners(
            ListenerType listener,
            AnnotationListView<ItemType, ItemListType, ListenerType> callback,
            Annotation style
    ) {
        this.listener = listener;
        this.callback = callback;
        this.style = style;
    }

    /**
     * Only records the item and redraws nothing. Overrides fill their views and must call super,
     * because notifyClick and onAttachedToWindow report this field.
     */
    public void setItem(ItemType item) {
        this.item = item;
    }

    /**
     * If no item has been bound yet, the callback receives null.
     */
    protected void notifyClick() {
        Log.d("AnnotationItemListView", "annotation click");
        if (callback != null) {
            callback.onItemDeselected(item);
        }
    }

    /**
     * A recycled view is attached again when it scrolls back into view, so onItemSelected can fire
     * many times for the same card, each time with the item bound at that moment.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (callback != null) {
            callback.onItemSelected(item);
        }
    }
}
