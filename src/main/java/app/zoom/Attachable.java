/*
 * Empty interface that declares no methods or constants.
 */
package app.zoom;

public interface Attachable {
}
