/*
 * Renders a text annotation in one styled TextView. Binding arrives through logBind, which calls
 * bindText. bindText runs the base logBind first, then builds a spannable string from the
 * annotation's items, wrapping each text run in a rounded background span. Finally it applies the
 * annotation's gravity, color and size. Hiding the view also calls trackShow after the base hide
 * logic.
 */
package ru.ok.video.annotations.ux.text;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import ru.ok.video.annotations.R2;
import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.text.TextAnnotation;
import ru.ok.video.annotations.model.text.TextItem;
import ru.ok.video.annotations.ux.BaseAnnotationView;
import ru.ok.video.annotations.ux.util.ViewUtils;
import ru.ok.video.annotations.ux.widgets.RoundedBackgroundSpan;

public class TextAnnotationView extends BaseAnnotationView {
    private TextView textView;

    public TextAnnotationView(final Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        inflate(getContext(), R2.layout.annotation_text, this);
        textView = findViewById(R2.id.text);
    }

    @Override
    protected OnClickListener createClickListener() {
        return v -> onTextClick(v);
    }

    @Override
    protected void logBind(final Annotation annotation, final boolean fromCache) {
        bindText((TextAnnotation) annotation, fromCache);
    }

    protected void bindText(final TextAnnotation annotation, final boolean fromCache) {
        super.logBind(annotation, fromCache);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for(TextItem item : annotation.items) {
            int length = -1;
            // Any item type other than TEXT or BR appends nothing and, with length left at -1,
            // gets no span.
            switch (item.type) {
                case TEXT:
                    assert item.text != null;
                    length = item.text.length();
                    ssb.append(item.text);
                    break;
                case BR:
                    // line breaks get no span
                    ssb.append('\n');
            }
            // The span covers exactly the run just appended. For example, after "Hi\n" (length 3),
            // appending "there" brings the length to 8 and spans 3 to 8.
            Object span = length != -1 ? createSpan(item, annotation) : null;
            if (span != null)
                ssb.setSpan(span, ssb.length() - length, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setGravity(annotation.style.gravity);
        textView.setTextColor(annotation.style.color);
        // The style size is divided by three and applied in points, so a size of 36 gives 12 pt.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, annotation.style.size / 3);
        textView.setText(ssb);
    }

    private Object createSpan(final TextItem item, final TextAnnotation annotation) {
        if (item.type == TextItem.ItemType.BR)
            return null;
        // Linked items get a span built from the link's width and a picked color; plain runs get
        // the other mode with zero width and color. Both use an 8 dp value.
        if (item.link != null)
            return new RoundedBackgroundSpan(false,
                        item.link.width,
                        pickColor(item.link, annotation.style),
                        ViewUtils.dpToPx(getContext(), 8));
        else
            return new RoundedBackgroundSpan(true,
                        0,
                        0,
                        ViewUtils.dpToPx(getContext(), 8));
    }

    /**
     * Zero counts as unset at each step and null arguments are skipped, so white is returned when
     * neither argument supplies a nonzero value.
     */
    private static int pickColor(TextItem.Dimensions d, TextAnnotation.TextStyle s) {
        if (d != null && d.height != 0)
            return d.height;
        if (s != null && s.color != 0)
            return s.color;
        return Color.WHITE;
    }

    @Override
    protected void onHide() {
        super.onHide();
        trackShow();
    }

    private static void onTextClick(final View v) {
    }
}
