/*
 * Folds text to a plain form for matching: accents go via NFKD and mark removal, Cyrillic
 * look-alikes of either case become lower-case Latin letters, leet symbols optionally become
 * letters, and zero-width characters vanish; collapseRepeats then shrinks runs of one character.
 */
package me.telridor.christianFilter.filter;

import java.text.Normalizer;
import java.util.regex.Pattern;

public final class TextNormalizer {

    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}+");
    private static final String ZERO_WIDTH = "\u200B\u200C\u200D\uFEFF";
    // The Cyrillic look-alikes and leet characters of RegexGenerator's CHAR_GROUPS, each above the letter it stands for.
    private static final String LOOK_ALIKES = "\u0430\u0432\u0441\u0435\u0456\u043E\u0440\u0445\u0443";
    private static final String LOOK_ALIKE_LETTERS = "abceiopxy";
    private static final String LEET = "@48369!1|0$57+";
    private static final String LEET_LETTERS = "aabeggiiiosstt";

    private TextNormalizer() {
    }

    public static String normalize(String text, boolean leet) {
        String stripped = COMBINING_MARKS.matcher(Normalizer.normalize(text, Normalizer.Form.NFKD)).replaceAll("");
        StringBuilder builder = new StringBuilder(stripped.length());
        for (char c : stripped.toCharArray()) {
            // Each table is read by index into its letter string, so with leet on "h3ll0" gives
            // "hello", since '3' and 'e' both sit at index 3.
            int lookAlike = LOOK_ALIKES.indexOf(Character.toLowerCase(c));
            int leetIndex = leet ? LEET.indexOf(c) : -1;
            if (lookAlike >= 0) {
                builder.append(LOOK_ALIKE_LETTERS.charAt(lookAlike));
            } else if (leetIndex >= 0) {
                builder.append(LEET_LETTERS.charAt(leetIndex));
            } else if (ZERO_WIDTH.indexOf(c) < 0) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    public static String collapseRepeats(String text) {
        // (?s) lets runs of line breaks collapse too; "heeello" becomes "helo".
        return text.replaceAll("(?s)(.)\\1+", "$1");
    }
}
