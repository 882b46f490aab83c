/*
 * Result specialised to a list, with one constructor for a loaded list and one for a failure given
 * by ErrorType and ServerErrorType.
 */
package ok.android.api.a.movies;

import java.util.List;

import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ServerErrorType;

public class ListResult<T> extends Result<List<T>>
{
    public ListResult(List<T> list)
    {
        super(list);
    }

    public ListResult(ErrorType loadError, ServerErrorType serverErrorType)
    {
        super(loadError, serverErrorType);
    }
}
