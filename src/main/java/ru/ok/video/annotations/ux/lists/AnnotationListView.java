/*
 * Shows one annotation's items in a horizontal RecyclerView whose adapter comes from the subclass.
 * updateAnnotation casts the incoming annotation to the list type and hands it to bindAnnotation,
 * which clears the record of logged selections, asks createAdapter for an adapter, gives it the
 * item listener and this view, and installs it. onItemSelected and onItemDeselected send click and
 * close events, tagged with the annotation's type and the item's title, to the inherited event
 * logger.
 */
package ru.ok.video.annotations.ux.lists;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;

import ru.ok.video.annotations.R2;
import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.AnnotationList;
import ru.ok.video.annotations.model.item.AnnotationItem;
import ru.ok.video.annotations.ux.AnnotationView;
import ru.ok.video.annotations.ux.BaseAnnotationView;
import ru.ok.video.annotations.ux.Factory;
import ru.ok.video.annotations.ux.b.adapter.AnnotationListAdapter;
import ru.ok.video.annotations.ux.lists.view.button.ButtonAnnotationListener;
import ru.ok.video.annotations.ux.b.view.compact.AnnotationItemListener;
import ru.ok.video.annotations.ux.b.b.imageannotation.ImageAnnotationListener;
import ru.ok.video.annotations.ux.lists.view.subscription.SubscriptionAnnotationListener;
import ru.ok.video.annotations.ux.b.view.wide.WideAnnotationItemListener;

public abstract class AnnotationListView<ItemType extends Parcelable & AnnotationItem,
        ListType extends AnnotationList<ItemType>, ItemListenerType> extends BaseAnnotationView {

    /**
     * Assigned in init; bindAnnotation and refreshList dereference it, so both need init to have
     * run first.
     */
    private RecyclerView recyclerView;
    protected ItemListenerType listener;
    private Factory<AnnotationView> rendererFactory;

    /**
     * Titles already logged as clicked for the current annotation, cleared on each bind; two items
     * sharing a title count as one.
     */
    private final Collection<String> selectedIds = new ArrayList<>();

    public AnnotationListView(Context context) {
        super(context);
    }

    /**
     * Joins the five listener types the subclasses use, so one object can be passed to setListener
     * on any of them.
     */
    public interface AnnotationListener extends AnnotationItemListener,
        WideAnnotationItemListener, ImageAnnotationListener, ButtonAnnotationListener, SubscriptionAnnotationListener {
    }

    /**
     * Puts a fixed gap before each item: with offset 8, every child, the first included, gets 8 px
     * on its left and nothing on the other sides.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int offset;

        public SpacingDecoration(int offset) {
            this.offset = offset;
        }

        public SpacingDecoration(Context context, int dimenId) {
            this(context.getResources().getDimensionPixelSize(dimenId));
        }

        @Override
        public void getItemOffsets(Rect outRect,
                                   View view,
                                   RecyclerView parent,
                                   RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(offset, 0, 0, 0);
        }
    }

    public void setListener(ItemListenerType listener) {
        this.listener = listener;
    }

    @Override
    protected void updateAnnotation(Annotation annotation, boolean fromRestore) {
        // At run time the cast checks only for AnnotationList, so a list of the wrong subtype
        // fails later, when a subclass's createAdapter receives it.
        bindAnnotation((ListType) annotation, fromRestore);
    }

    public void setImageRendererFactory(Factory<AnnotationView> rendererFactory) {
        this.rendererFactory = rendererFactory;
    }

    public Factory<AnnotationView> getImageRendererFactory() {
        return rendererFactory;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        inflate(context, R2.layout.annotation_list, this);
        recyclerView = findViewById(R2.id.recycler);
        // Not reversed; stackFromEnd aligns the items to the end edge when they do not fill the
        // width.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingDecoration(context, R2.dimen.annotation_list_spacing));
    }

    /**
     * If createAdapter returns null, the previous adapter stays installed, though the selection
     * record is still cleared.
     */
    protected void bindAnnotation(ListType annotation, boolean fromRestore) {
        super.bindAnnotation(annotation, fromRestore);
        selectedIds.clear();
        AnnotationListAdapter<ItemType, ListType, ItemListenerType> adapter = createAdapter(annotation);
        if (null != adapter) {
            adapter.setListener(listener, this);
            recyclerView.setAdapter(adapter);
        }
    }

    // Each item is logged as selected only once per bound annotation.
    public void onItemSelected(ItemType item) {
        // For example, selecting item A twice logs one click; after a rebind, selecting A logs
        // again.
        if (null != item && null != eventLogger && !selectedIds.contains(item.getTitle())) {
            eventLogger.trackClick(((AnnotationList) getAnnotation()).getType(), item.getTitle());
            selectedIds.add(item.getTitle());
        }
    }

    public void onItemDeselected(ItemType item) {
        if (null != item && null != eventLogger) {
            eventLogger.trackClose(((AnnotationList) getAnnotation()).getType(), item.getTitle());
        }
    }

    protected abstract AnnotationListAdapter<ItemType, ListType, ItemListenerType> createAdapter(ListType annotation);

    /**
     * Rebinds every item of the current adapter; getAdapter returns null until a bind has
     * installed one.
     */
    public void refreshList() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }
}
