/**
 * Holds one shared two-entry int array, 120 and 170, built once at initialization.
 */
interface Palette {
	static int[] beginPalette() {
		return new int[]{120, 170};
	}

	int[] palette = beginPalette();

}
