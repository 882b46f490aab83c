/*
 * Holds either a loaded value or a LoadError built from an error type and a server subtype.
 * hasError tells which of the two constructors made it.
 */
package ok.android.api.a.movies;

import ok.android.api.loader.LoadError;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ServerErrorType;

public class Result<T>
{
    private T value;
    /**
     * Null for successful results; only the error constructor sets it, and it never sets it to
     * null.
     */
    private LoadError error;

    public Result(T value)
    {
        this.value = value;
    }

    public Result(ErrorType loadError, ServerErrorType serverErrorType)
    {
        this.error = new LoadError(loadError, serverErrorType);
    }

    public T getValue()
    {
        return value;
    }

    public LoadError getError()
    {
        return error;
    }

    public boolean hasError()
    {
        return error != null;
    }
}
