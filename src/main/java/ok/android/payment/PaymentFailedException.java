/*
 * An Exception whose message is always "Payment failed" and whose toString also describes the
 * cause. For example, an ErrorResponseException cause with code 3 and reason r gives the class
 * name followed by {Payment failed:ErrorResponseException{3|r}}.
 */
package ok.android.payment;

import android.text.TextUtils;

import ru.ok.net.error.ErrorResponseException;

public class PaymentFailedException extends Exception
{
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(getClass().getName());
        sb.append('{');
        // getMessage always returns a non-empty string, so the message and the colon before a
        // cause are always written.
        if (!TextUtils.isEmpty(getMessage()))
        {
            sb.append(getMessage());
        }
        if (getCause() != null)
        {
            if (!TextUtils.isEmpty(getMessage()))
            {
                sb.append(':');
            }
            // An ErrorResponseException cause is shown compactly by simple name, code and reason.
            // Any other cause is shown by its own toString.
            if (getCause() instanceof ErrorResponseException)
            {
                ErrorResponseException cause = (ErrorResponseException)getCause();
                sb.append(cause.getClass().getSimpleName());
                sb.append('{');
                sb.append(cause.getErrorCode());
                sb.append('|');
                sb.append(cause.getReason());
                sb.append('}');
            }
            else
            {
                sb.append(getCause());
            }
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public String getMessage()
    {
        return "Payment failed";
    }
}
