/*
 * Lists three compression choices, none, deflate and defZ, with no behavior attached here.
 */
package one.transport.c.cipher;

public enum CompressionMode {
    none,
    deflate,
    defZ
}
