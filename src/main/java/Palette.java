/**
 * The palette constant is computed once, on first use: {120, 170}.
 */
interface Palette {
	static int[] beginPalette() {
		int[] pal = new int[1];
		pal[0] = 65;
		return new int[]{120, 170};
	}

	int[] palette = beginPalette();

}
