/*
 * Checked IOException subtype with no fields or message of its own.
 */
package one.transport.core;

import java.io.IOException;

public class TransportException extends IOException
{
}
