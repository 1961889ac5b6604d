/**
 * Holds one mutable, program-wide default level, which starts at 2.
 */
final class Settings {
	public static int defaultLevel = 2;
}
