/*
 * Holds a loaded value or an error. The one-argument constructor leaves error null, and the
 * loaders here pass a null value together with an error.
 */
package ok.android.api.loader;

public class LoadResult<T> {
    public final T value;
    public final LoadError error;

    public LoadResult(T value){
        this.value = value;
        this.error = null;
    }

    public LoadResult(T value, LoadError error){
        this.value = value;
        this.error = error;
    }

    public T getValue(){
        return value;
    }

    public LoadError getError(){
        return error;
    }
}
