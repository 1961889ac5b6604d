/**
 * Holds one global on/off switch, starting off, that any class can read or set.
 */
final class Flags {
    public static boolean enabled = false;
}
