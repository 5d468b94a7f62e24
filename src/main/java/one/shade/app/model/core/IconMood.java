/*
 * Mood icons; a mood without a custom name is named from its icon.
 */
package one.shade.app.model.core;

public enum IconMood {
    DEFAULT,
    OFF,
    BOOK,
    COFFEE,
    DINNER,
    ENERGIZE,
    CANDLELIGHT,
    NIGHT,
    PARTY,
    COMPUTER,
    KITCHEN,
    CLOTHES,
    PLAY,
    SUN,
    APPLE,
    BEDTIME
}
