/*
 * Base FrameLayout for annotation views. setAnnotation stores the model and passes it through
 * updateAnnotation, which subclasses may override to convert it, on to bindAnnotation, which logs
 * the bind and, for an enabled source on an expandable view outside a restore, logs an expansion.
 * Clicks on the view go to a replaceable click action, show and hide fade alpha over 300 ms only
 * while attached, and the track methods forward events to an optional AnnotationTracker keyed by
 * the annotation's type.
 */
package ru.ok.video.annotations.ux;

import android.animation.Animator;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.AnnotationInfo;

public class BaseAnnotationView<AnnotationType extends Annotation> extends FrameLayout {
    protected boolean expandable = true;
    protected AnnotationTracker eventLogger;
    /**
     * Set from createClickListener during field initialization, which runs before any subclass
     * fields are assigned; an override must not depend on its own class's fields.
     */
    private View.OnClickListener clickAction = createClickListener();
    private AnnotationType annotation;

    public BaseAnnotationView(Context context) {
        super(context);
        // init is called from the constructor, so subclass overrides also run before the
        // subclass's own fields are initialized.
        init(context);
    }

    public void setEventLogger(AnnotationTracker eventLogger) {
        this.eventLogger = eventLogger;
    }

    public void setClickAction(View.OnClickListener clickAction) {
        this.clickAction = clickAction;
    }

    protected View.OnClickListener getClickAction() {
        return clickAction;
    }

    protected View.OnClickListener createClickListener() {
        return null;
    }

    protected void init(Context context) {
        Log.d("BaseAnnotationView", "init annotation view");
        // Clicks are routed through handleClick rather than installing clickAction directly, so a
        // later setClickAction or an override of getClickAction takes effect without
        // re-registering.
        setOnClickListener(this::handleClick);
    }

    private void handleClick(View v) {
        View.OnClickListener clickAction = getClickAction();
        if (clickAction != null) clickAction.onClick(v);
    }

    public AnnotationType getAnnotation() {
        return annotation;
    }

    public void setAnnotation(AnnotationType a) {
        setAnnotation(a, false);
    }

    /**
     * Stores the annotation, then hands it to updateAnnotation; fromRestore is true when the same
     * annotation is bound again (an update or a restore), which skips the expansion log.
     */
    public void setAnnotation(AnnotationType a, boolean fromRestore) {
        annotation = a;
        updateAnnotation(a, fromRestore);
    }

    /**
     * Views that filter or convert the annotation before binding override this.
     */
    @SuppressWarnings("unchecked")
    protected void updateAnnotation(Annotation a, boolean fromRestore) {
        bindAnnotation((AnnotationType) a, fromRestore);
    }

    protected void bindAnnotation(AnnotationType a, boolean fromRestore) {
        // Reassigned here so an override of updateAnnotation that passes a converted annotation
        // leaves that value in the field.
        annotation = a;
        logBind(annotation, fromRestore);

        AnnotationInfo info = a.getSource();
        if (info != null && info.isEnabled() && expandable && !fromRestore) {
            logExpanded();
        }
    }

    protected void logExpanded() {
        Log.d("BaseAnnotationView", "expanded annotation: " + annotation.toString());
    }

    protected void logBind(AnnotationType a, boolean fromRestore) {
        Log.d("BaseAnnotationView", "bind new video Annotation: " + a.toString());
    }

    /**
     * Does nothing and returns false unless ViewCompat.isAttachedToWindow(this) holds. Alpha starts at 0 and fades to 1 over
     * 300 ms. The listener replaces any earlier one on this view's animator.
     */
    public boolean show(Animator.AnimatorListener listener) {
        if (ViewCompat.isAttachedToWindow(this)) {
            onShow();
            setAlpha(0.0F);

            animate()
                .alpha(1.0F)
                .setDuration(300L)
                .setListener(listener);
            return true;
        }
        return false;
    }

    public boolean hide(Animator.AnimatorListener listener) {
        // Unlike show, alpha is not reset first, so the fade to 0 starts from wherever alpha
        // currently is; a detached view returns false and is left untouched.
        if (ViewCompat.isAttachedToWindow(this)) {
            onHide();

            animate()
                .alpha(0.0F)
                .setDuration(300L)
                .setListener(listener);

            return true;
        }
        return false;
    }

    protected void onHide() {}

    protected void onShow() {}

    public void setExpandable(boolean expandable) {
        Log.d("BaseAnnotationView", "setExpandable: " + expandable);
        this.expandable = expandable;
    }

    protected void onDetach() {
    }

    /**
     * Each track method does nothing without an event logger, and otherwise needs an annotation
     * already bound, since it reads the type from getAnnotation.
     */
    protected void trackShow() {
        if (eventLogger != null) eventLogger.trackShow(getAnnotation().getType());
    }

    protected void trackShowWithInfo(final String eventPart) {
        if (eventLogger != null)
            eventLogger.trackShowWithInfo(getAnnotation().getType(), eventPart);
    }

    protected void trackClick(final String eventPart) {
        if (eventLogger != null) eventLogger.trackClick(getAnnotation().getType(), eventPart);
    }

    protected void trackOpen(final String eventPart) {
        if (eventLogger != null) eventLogger.trackOpen(getAnnotation().getType(), eventPart);
    }

    protected void trackClose(final String eventPart) {
        if (eventLogger != null) eventLogger.trackClose(getAnnotation().getType(), eventPart);
    }
}
