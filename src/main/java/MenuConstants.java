/**
 * Shared integer tables: a one-element array and a two-element array.
 */
interface MenuConstants {
    public static final int[] singleValue = {65};
    public static final int[] pairValues = {120, 170};
}
