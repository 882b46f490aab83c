/*
 * Keeps timed annotations in step with a video player. A Handler polls the player position every
 * second and passes it to each attached source that is not disposed. Sources call back to show or
 * hide annotations, which go to all renderers and, on show, to the observers. Only one annotation
 * is current, and showing another hides it first. Callers set a player, add sources and renderers,
 * then call start; cancel stops polling, and destroy also drops renderers, sources and sender,
 * after which start refuses to run.
 */
package ru.ok.video.annotations.manager;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.MediaController;

import java.util.ArrayList;
import java.util.List;

import ru.ok.video.annotations.model.Annotation;

public final class AnnotationManager {

    /**
     * IDLE until start, STARTED while polling, CANCELED after cancel, DESTROYED after destroy;
     * only DESTROYED blocks a later start.
     */
    public enum ManagerState {
        STARTED, CANCELED, DESTROYED, IDLE
    }

    private ManagerState state = ManagerState.IDLE;

    private MediaController.MediaPlayerControl player;
    private Annotation currentAnnotation;
    private ObserverRegistry observers = new ObserverRegistry();
    private List<AnnotationRenderer> renderers = new ArrayList<>();
    private final List<AnnotationSource> sources = new ArrayList<>();
    private PositionListener sender;
    /**
     * Message 1 is a self-rescheduling tick: each run reads the position and queues the next tick
     * 1000 ms later, so polling goes on until cancel removes the pending message. Holding the
     * manager lock keeps a tick from interleaving with start or cancel.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (AnnotationManager.this) {
                switch (msg.what) {
                    case 1:
                        updatePosition();
                        Message msg1 = obtainMessage(1);
                        sendMessageDelayed(msg1, 1000);
                        break;
                }
            }
        }
    };

    public static interface PositionListener {
        void onPosition(long currentPosition, long fullDuration);
    }

    private void updatePosition() {
        if (player != null) {
            long currentPosition = player.getCurrentPosition();
            for (AnnotationSource source : sources) {
                if (!source.isDisposed()) {
                    source.onPositionChanged(currentPosition);
                }
            }
        }
    }

    public void setPlayer(MediaController.MediaPlayerControl player) {
        this.player = player;
    }

    /**
     * Attaches before adding so the source can reach the manager once it is polled; a source added
     * after start is not init'ed, but it still gets positions because sources begin undisposed.
     */
    public void addSource(AnnotationSource source) {
        Log.d("AnnotationManager", "AnnotationManager>> add source: " + source.getName());
        source.attach(this);
        sources.add(source);
    }

    public void clearSources() {
        Log.d("AnnotationManager", "AnnotationManager>> clear all sources");
        for (AnnotationSource source : sources) {
            source.detach();
        }
        sources.clear();
    }

    public void addRenderer(AnnotationRenderer renderer) {
        renderers.add(renderer);
        Log.d("AnnotationManager", "AnnotationManager>> add new Render: " + renderer);
    }

    /**
     * Hides the current annotation while the renderers are still registered, so they get a final
     * onHide before they are dropped.
     */
    public void clearRenderers() {
        if (currentAnnotation != null) {
            hideAnnotation(currentAnnotation);
        }
        renderers.clear();
        Log.d("AnnotationManager", "AnnotationManager>> clear Renders ");
    }

    public void setSender(PositionListener sender) {
        this.sender = sender;
        Log.d("AnnotationManager", "AnnotationManager>> set sender");
    }

    public void removeSender() {
        this.sender = null;
        Log.d("AnnotationManager", "AnnotationManager>> remove sender");
    }

    public PositionListener getSender() {
        return sender;
    }

    public boolean hasSender() {
        return sender != null;
    }

    public ManagerState getState() {
        return state;
    }

    /**
     * Once destroyed, returns false and changes nothing. The new tick is obtained before
     * removeMessages, so only older queued ticks are removed and calling start twice still leaves
     * a single polling loop. init clears any disposed flag left by cancel.
     */
    public synchronized final boolean start() {
        if (state == ManagerState.DESTROYED) {
            Log.e("AnnotationManager", "Do not start after destroy");
            return false;
        }
        state = ManagerState.STARTED;
        Log.d("AnnotationManager", "AnnotationManager>> start");
        final Message m = handler.obtainMessage(1);
        handler.removeMessages(1);
        handler.sendMessage(m);
        for (AnnotationSource source : sources) {
            source.init();
            Log.d("AnnotationManager", "AnnotationManager>> start source: " + source.getName());
        }
        return true;
    }

    /**
     * Removing every pending message ends the one-second loop; sources and renderers stay
     * registered, so a later start can resume them, but observers are gone.
     */
    public synchronized final void cancel() {
        handler.removeCallbacksAndMessages(null);
        for (AnnotationSource source : sources) {
            source.dispose();
            Log.d("AnnotationManager", "AnnotationManager>> cancel source: " + source.getName());
        }
        Log.d("AnnotationManager", "AnnotationManager>> cancel");
        state = ManagerState.CANCELED;
        observers.clear();
    }

    /**
     * Order matters: cancel stops polling first, clearRenderers then hides the shown annotation
     * while renderers still exist, and clearSources detaches the sources; DESTROYED is set last.
     */
    public void destroy() {
        cancel();
        clearRenderers();
        clearSources();
        removeSender();
        state = ManagerState.DESTROYED;
    }

    int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    void onHideAnnotation(AnnotationManager.AnnotationSource source, Annotation annotation) {
        Log.d("AnnotationManager", "AnnotationManager>> on hide annotation :" + annotation.toString() + " from source:" + source.getName());
        hideAnnotation(annotation);
    }

    void onShowAnnotation(AnnotationManager.AnnotationSource source, Annotation annotation) {
        Log.d("AnnotationManager", "AnnotationManager>> on show annotation :" + annotation.toString() + " from source:" + source.getName());
        showAnnotation(annotation);
    }


    /**
     * Clears the current annotation whichever annotation was passed in; null renderer entries are
     * skipped.
     */
    void hideAnnotation(Annotation annotation) {
        for (AnnotationRenderer renderer : renderers) {
            if (renderer != null) {
                renderer.onHide(annotation);
            }
        }
        currentAnnotation = null;
    }

    /**
     * Renderers see onHide for the previous annotation before onShow for the new one, and
     * observers are told only after every renderer has shown it.
     */
    void showAnnotation(Annotation annotation) {
        // hide previous
        if (currentAnnotation != null) {
            hideAnnotation(currentAnnotation);
        }
        // show current
        currentAnnotation = annotation;
        for (AnnotationRenderer renderer : renderers) {
            renderer.onShow(annotation);
        }
        observers.notifyObservers(annotation);
    }

    public ObserverRegistry getObservers() {
        return observers;
    }

    public interface AnnotationRenderer {
        void onShow(Annotation annotation);

        void onHide(Annotation annotation);
    }

    public static abstract class AnnotationSource {

        AnnotationManager manager;

        /**
         * Set by dispose during cancel and reset by init during start; it starts false, so a
         * source is polled even before any start.
         */
        private boolean disposed = false;

        void attach(AnnotationManager manager) {
            this.manager = manager;
        }

        void detach() {
            this.manager = null;
        }

        public abstract String getName();

        public void init() {
            Log.d("AnnotationManager", "init source " + getName());
            disposed = false;
        }

        public void dispose() {
            Log.d("AnnotationManager", "dispose source " + getName());
            disposed = true;
        }

        public void onPositionChanged(long msec) {
            Log.d("AnnotationManager", "position change " + getName() + "; position = " + msec);
        }

        protected boolean isDisposed() {
            return disposed;
        }

        protected int getCurrentPosition() {
            return manager != null ? manager.getCurrentPosition() : 0;
        }

        protected void showAnnotation(Annotation annotation) {
            if (manager != null) {
                manager.onShowAnnotation(this, annotation);
            }
        }

        protected void hideAnnotation(Annotation annotation) {
            if (manager != null) {
                manager.onHideAnnotation(this, annotation);
            }
        }

    }
}
