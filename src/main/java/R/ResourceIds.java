/*
 * Holds seven public static int fields with resource-style names; none are final, so any code can
 * reassign them.
 */
package R;

public abstract class ResourceIds {
    public static int res7f0e0031 = 2131623985;
    public static int res7f0e0032 = 2131623986;
    public static int res7f0e0036 = 2131623990;
    public static int res7f0e0037 = 2131623991;
    public static int res7f0e0038 = 2131623992;
    public static int res7f0e0039 = 2131623993;
    public static int res7f0e003a = 2131623994;
}
