/*
 * Wraps a value for one-time delivery. The first getContentIfNotHandled returns it and marks it
 * handled, and every later call returns null, so a null content cannot be told apart from an
 * already handled one.
 */
package ok.android.utils;

public class Event<T>{
    private T content;
    private boolean handled = false;

    public Event(T content) {
        this.content = content;
    }

    public T getContentIfNotHandled(){
        if(handled){
            return null;
        } else {
            handled = true;
            return content;
        }
    }

    @Override
    public String toString() {
        return "Event{" +
                "content=" + content +
                ", handled=" + handled +
                '}';
    }
}
