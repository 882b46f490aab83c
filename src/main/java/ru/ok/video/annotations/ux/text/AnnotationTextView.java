/*
 * Shows a text annotation in a single TextView inflated from a layout. bindAnnotation builds one
 * spannable string from the annotation's items. A line-break item adds a newline. A text item
 * appends its text and gets a rounded background span over exactly that text, using the link's
 * colors when the item has a link. The annotation style then sets gravity, color and size for the
 * whole view. Clicks do nothing, and showing the view also calls logView.
 */
package ru.ok.video.annotations.ux.text;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.video.annotations.core.R;

import ru.ok.video.annotations.model.text.TextAnnotation;
import ru.ok.video.annotations.model.text.TextAnnotation.TextStyle;
import ru.ok.video.annotations.model.text.TextItem;

import ru.ok.video.annotations.ux.BaseAnnotationView;
import ru.ok.video.annotations.ux.util.ViewUtils;
import ru.ok.video.annotations.ux.widgets.RoundedBackgroundSpan;

public class AnnotationTextView extends BaseAnnotationView<TextAnnotation> {
    private TextView textView;

    public AnnotationTextView(Context context) {
        super(context);
    }

    @Override
    protected void onShow() {
        super.onShow();
        logView();
    }

    @Override
    protected void init(Context context) {
        // bindAnnotation dereferences textView, so this lookup has to run before any annotation is
        // bound.
        inflate(getContext(), R.layout.annotation_text_view, this);
        textView = findViewById(R.id.text);
    }

    @Override
    protected View.OnClickListener createClickAction() {
        // Empty action, so a click on a text annotation does nothing.
        return (v) -> {

        };
    }

    @Override
    protected void bindAnnotation(TextAnnotation annotation, boolean viewOnly) {
        super.bindAnnotation(annotation, viewOnly);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (TextItem item : annotation.items) {
            // -1 marks items that get no span; only TEXT items replace it with the length of their
            // text.
            int spanLength = -1;
            switch (item.kind) {
                case BR:
                    ssb.append('\n');
                    break;
                case TEXT:
                    spanLength = item.text.length();
                    ssb.append(item.text);
                    break;
            }
            if (spanLength != -1) {
                Object span = createSpan(item, annotation);
                if (span != null) {
                    // The span covers the text just appended. Example: after "ab\n" (length 3),
                    // appending "xyz" makes the length 6, so the span is [3, 6).
                    ssb.setSpan(span, ssb.length() - spanLength, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        textView.setGravity(annotation.style.gravity);
        textView.setTextColor(annotation.style.color);
        // The style size is divided by 3 and read as points, so a size of 36 gives 12 pt.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, annotation.style.size / 3);
        textView.setText(ssb);
    }

    @Nullable
    private Object createSpan(TextItem item, TextAnnotation annotation) {
        // bindAnnotation already skips BR items through spanLength, so this is a second guard that
        // yields no span.
        if (item.kind == TextItem.TextItemKind.BR) {
            return null;
        }
        if (item.link != null) {
            // A link item gets flag false, the link's background color and the resolved text
            // color. A plain item gets flag true and zero colors. Both pass 8 dp converted to
            // pixels.
            return new RoundedBackgroundSpan(false, item.link.backgroundColor, resolveColor(item.link, annotation.style), ViewUtils.dpToPx(getContext(), 8));
        } else {
            return new RoundedBackgroundSpan(true, 0, 0, ViewUtils.dpToPx(getContext(), 8));
        }
    }

    // Link text color first, then the style color, else white.
    private static int resolveColor(TextItem.TextItemLink link, TextStyle style) {
        // Zero counts as unset, so a color value of 0 can never be chosen here.
        if (link != null && link.textColor != 0) {
            return link.textColor;
        }
        if (style != null && style.color != 0) {
            return style.color;
        }
        return Color.WHITE;
    }
}
