/*
 * A single reset() hook, with no arguments and no result, for implementers to define.
 */
package fantastic;

public interface Resettable {
    void reset();
}
