/*
 * Declares an empty final class that has no fields, methods or behavior.
 */
package app.hilit.mobile;

public final class NanoDetBackport1 {
}
