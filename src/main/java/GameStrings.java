/**
 * Holds constant string arrays used as score statistic labels, menu entries and about-box lines;
 * statLabels and menuItems each have five entries.
 */
public final class GameStrings {
	public static final String[] statLabels = { "game score:", "top score:",
			"total score:", "average score:", "game played:" };
	public static final String[] menuItems = { "Resume Game", "New Game",
			"Statistics", "Setting", "About" };
	public static String[] aboutLines = { "Jaw Breaker", "Version 1.1.0",
			"Copyright (c)", "Sam Doe 2009", "Support:", "support@mail.example" };

}
