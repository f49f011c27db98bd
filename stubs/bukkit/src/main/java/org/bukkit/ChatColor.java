// Stand-in for the Bukkit API, which no reachable registry serves; it holds only what QuietFarms calls.
package org.bukkit;

public enum ChatColor {
    GOLD('6'),
    GRAY('7'),
    GREEN('a'),
    RED('c');

    public static final char COLOR_CHAR = '\u00A7';
    private static final String CODES = "0123456789abcdefklmnor";

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** Turns altColorChar followed by a colour or format code, in either case, into the section sign and that code. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length - 1; index++) {
            char next = Character.toLowerCase(chars[index + 1]);
            if (chars[index] == altColorChar && CODES.indexOf(next) >= 0) {
                chars[index] = COLOR_CHAR;
                chars[index + 1] = next;
            }
        }
        return new String(chars);
    }

    @Override
    public String toString() {
        return String.valueOf(COLOR_CHAR) + code;
    }
}
