/*
 * Binds the list view to group links, drawing each entry with a wide item view and taking a
 * WideAnnotationItemListener.
 */
package ru.ok.video.annotations.ux.lists;

import android.content.Context;

import ru.ok.video.annotations.item.group.GroupLink;
import ru.ok.video.annotations.item.group.GroupLinkData;
import ru.ok.video.annotations.ux.b.adapter.AnnotationListAdapter;
import ru.ok.video.annotations.ux.b.view.AnnotationItemView;
import ru.ok.video.annotations.ux.b.view.wide.WideAnnotationItemListener;
import ru.ok.video.annotations.ux.b.view.wide.WideAnnotationItemView;

public class ButtonListView extends AnnotationListView<GroupLinkData, GroupLink, WideAnnotationItemListener> {

    public ButtonListView(Context context) {
        super(context);
    }

    /**
     * Reads the image renderer factory anew on each call, so views built after
     * setImageRendererFactory get the new factory.
     */
    private AnnotationItemView createRenderer() {
        return new WideAnnotationItemView(getContext(), getImageRendererFactory());
    }

    @Override
    protected AnnotationListAdapter<GroupLinkData, GroupLink, WideAnnotationItemListener> createAdapter(
            GroupLink annotation) {
        // Passes the method rather than a view, so each call builds a separate renderer.
        return new AnnotationListAdapter<>(this::createRenderer, annotation);
    }
}
