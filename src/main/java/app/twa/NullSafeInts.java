/*
 * Maps a null Integer to Integer.MAX_VALUE and returns any other value unchanged.
 */
package app.twa;

public abstract class NullSafeInts {
    public static Integer orMaxValue(Integer value) {
        return (value == null) ? Integer.valueOf(Integer.MAX_VALUE) : value;
    }
}
