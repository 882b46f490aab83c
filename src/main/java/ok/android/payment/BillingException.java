/*
 * An Exception carrying a public int errorCode; toString wraps describeCode's rendering of that
 * code in BillingException{...}.
 */
package ok.android.payment;

public final class BillingException extends Exception
{
    @Override
    public String toString()
    {
        return "BillingException{" + describeCode(errorCode) + "}";
    }

    public static String describeCode(int code)
    {
        return code + " (" + "" + ')';
    }

    public int errorCode;
}
