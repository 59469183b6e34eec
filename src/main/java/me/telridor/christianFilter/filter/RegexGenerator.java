package me.telridor.christianFilter.filter;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class RegexGenerator {

    /**
     * Any run of these separator characters, including none, may sit between letters.
     */
    private static final String SEP = "(?:[\\s._-]|\\u200B|\\u200C|\\u200D|\\uFEFF)*";
    private static final Map<Character, String> CHAR_GROUPS = new HashMap<>();

    static {
        // Each entry lists a letter and the characters accepted in its place; other letters match
        // only themselves.
        CHAR_GROUPS.put('a', "[a@4\\u0430]");
        CHAR_GROUPS.put('b', "[b8\\u0432]");
        CHAR_GROUPS.put('c', "[c\\u0441]");
        CHAR_GROUPS.put('e', "[e3\\u0435]");
        CHAR_GROUPS.put('g', "[g69]");
        CHAR_GROUPS.put('i', "[i1!|\\u0456]");
        CHAR_GROUPS.put('l', "[l1|!]");
        CHAR_GROUPS.put('o', "[o0\\u043E]");
        CHAR_GROUPS.put('p', "[p\\u0440]");
        CHAR_GROUPS.put('s', "[s$5]");
        CHAR_GROUPS.put('t', "[t7+]");
        CHAR_GROUPS.put('x', "[x\\u0445]");
        CHAR_GROUPS.put('y', "[y\\u0443]");
    }

    private RegexGenerator() {
    }

    /**
     * Example: "ass" becomes each letter group with "+" and separators between, so "a s s", "@$$",
     * "aasss" and "asses" all match.
     */
    public static Pattern generateForWord(String word) {
        String cleaned = word.toLowerCase().trim().replace("*", "");
        // Most blacklist entries are stems (e.g. "hell", "ass"). We allow common suffixes
        // so the generated rule still matches variants like "hells" / "assing" while keeping
        // the match anchored to word boundaries (\b).
        StringBuilder regex = new StringBuilder("(?iu)(?:^|\\b)");

        for (int i = 0; i < cleaned.length(); i++) {
            char c = cleaned.charAt(i);
            String group = CHAR_GROUPS.getOrDefault(c, Pattern.quote(String.valueOf(c)));
            regex.append(group).append("+");
            if (i < cleaned.length() - 1) {
                regex.append(SEP);
            }
        }

        // Optional plural/verb endings (English).
        regex.append("(?:s|es|ed|er|ing|ly)?");

        if (word.endsWith("*")) {
            // Wildcard: allow up to 16 extra characters (word characters).
            regex.append("[a-z0-9_]{0,16}");
        }

        // Require a word boundary or the end of input after the match.
        regex.append("(?:\\b|$)");

        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
