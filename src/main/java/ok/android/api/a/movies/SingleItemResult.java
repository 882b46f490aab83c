/*
 * Result holding one ChannelsBundle, as VideoGetLoader returns, or an error built from an
 * ErrorType and a ServerErrorType.
 */
package ok.android.api.a.movies;

import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ServerErrorType;

import ru.ok.a.p.c.bundle.ChannelsBundle;

public class SingleItemResult extends Result<ChannelsBundle>
{
    public SingleItemResult(ChannelsBundle bundle)
    {
        super(bundle);
    }

    public SingleItemResult(ErrorType loadError, ServerErrorType serverErrorType)
    {
        super(loadError, serverErrorType);
    }
}
