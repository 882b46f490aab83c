/*
 * Base for annotation views whose click opens a bottom sheet built by the subclass. init inflates
 * the layout and hides the optional action and subtitle texts, logBind passes an annotation to
 * bindAnnotation only when its type matches getAnnotationType, and showSheet creates the sheet
 * once and reuses it. Two flags let onHide and logExpanded open or close the sheet without the
 * open and close tracking that a user click and dismissal produce.
 */
package ru.ok.video.annotations.ux.result;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import ru.ok.video.annotations.R;
import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.AnnotationType;
import ru.ok.video.annotations.ux.BaseAnnotationView;

public abstract class AnnotationResultView<T extends Annotation> extends BaseAnnotationView<T> {

    protected TextView actionView;
    protected BottomSheetDialog bottomSheet;
    protected ImageView iconView;
    protected TextView titleView;
    protected TextView subtitleView;
    protected View contentView;

    private boolean logOnShow = true;
    private boolean logOnDismiss = true;

    public AnnotationResultView(Context context) {
        super(context);
    }

    protected int getLayoutId(){
        return R.layout.av_base_annotation_result_view;
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        inflate(context, getLayoutId(), this);
        iconView = findViewById(R.id.icon);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        contentView = findViewById(R.id.content);
        actionView = findViewById(R.id.action_text);
        // The action and subtitle views may be absent from the layout, hence the null checks; both
        // start hidden.
        if (actionView != null) actionView.setVisibility(View.GONE);
        if (subtitleView != null) subtitleView.setVisibility(View.GONE);
    }

    @Override
    protected View.OnClickListener createClickListener() {
        return this::handleClick;
    }

    protected abstract BottomSheetDialog createBottomSheet();

    protected abstract String getLogParam();

    protected void showSheet() {
        // The sheet is created lazily on first show and kept for later shows.
        if (bottomSheet == null)
            bottomSheet = createBottomSheet();
        if (logOnShow) {
            trackOpen(getLogParam());
        }
        // The dismiss listener is set again on each show, replacing the previous one.
        bottomSheet.setOnDismissListener(dialog -> {
            this.onDismiss(dialog);
        });
        bottomSheet.show();
    }

    protected void hideSheet() {
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.hide();
        }
    }

    protected abstract AnnotationType getAnnotationType();

    protected abstract void bindAnnotation(T annotation);

    @Override
    protected void logBind(T annotation, boolean animate) {
        if (annotation.getType() == getAnnotationType())
            bindAnnotation(annotation);
        else
            Log.d("AnnotationResultView", "do not support this type");
    }

    private void handleClick(View view) {
        showSheet();
    }

    private void onDismiss(DialogInterface dialog) {
        if (logOnDismiss) {
            trackClose(getLogParam());
        }
    }

    @Override
    protected void onHide() {
        super.onHide();
        trackShowWithInfo(getLogParam());
        // Close tracking is switched off only for the duration of hideSheet, so a dismissal that
        // happens during this programmatic hide is not tracked as a user close.
        logOnDismiss = false;
        hideSheet();
        logOnDismiss = true;
    }

    @Override
    protected void logExpanded() {
        super.logExpanded();
        // Likewise, the open is not tracked when logExpanded shows the sheet.
        logOnShow = false;
        showSheet();
        logOnShow = true;
    }
}
