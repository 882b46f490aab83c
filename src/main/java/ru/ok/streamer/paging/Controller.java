/*
 * Holds one attached object of type T and enforces strict alternation: a non-null value attaches
 * it and runs onLoad, null detaches it and runs onUnload, and repeating either step throws.
 */
package ru.ok.streamer.paging;

public class Controller<T> {
    protected T controller;


    public void setController(T controller) {
        if(controller == null) {
            if(this.controller == null) throw new IllegalStateException("trying to unload already unloaded controller");
            this.controller = null;
            onUnload();
        } else {
            if (this.controller != null) throw new IllegalStateException("trying to load already loaded controller");
            // Assigned before onLoad runs, so the hook can already use the controller.
            this.controller = controller;
            onLoad();
        }
    }

    public void onLoad() {}
    public void onUnload() {}
}
