package me.telridor.christianFilter.filter;

import java.util.List;
import java.util.Locale;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UrlIpDetector {

    // "[.]", "(.)", "{.}", "[dot]", "(dot)" and " dot ", with the spaces around them.
    private static final Pattern HIDDEN_DOT = Pattern.compile(
            "\\s*(?:\\[\\.]|\\(\\.\\)|\\{\\.}|\\[dot]|\\(dot\\))\\s*|\\s+dot\\s+", Pattern.CASE_INSENSITIVE);
    /**
     * Matches 0 to 255 with no leading zero; [1-9]?\d covers 0 to 99.
     */
    private static final String OCTET = "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final Pattern IP = Pattern.compile("\\b" + OCTET + "(?:\\." + OCTET + "){3}(?::\\d{1,5})?\\b");
    /**
     * The scheme is optional, so bare example.com matches, and the letters-only last label keeps a
     * plain IP from matching.
     */
    private static final Pattern URL = Pattern.compile(
            "\\b(?:https?://)?(?:[a-z0-9-]+\\.)+[a-z]{2,}\\b(?::\\d{1,5})?(?:/\\S*)?", Pattern.CASE_INSENSITIVE);

    private UrlIpDetector() {
    }

    public static String normalizeObfuscated(String text) {
        return HIDDEN_DOT.matcher(text).replaceAll(".");
    }

    public static String findIp(String text) {
        Matcher matcher = IP.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    public static List<String> findUrls(String text) {
        return URL.matcher(text).results().map(MatchResult::group).toList();
    }

    public static String extractDomain(String url) {
        String host = url.toLowerCase(Locale.ROOT).replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
        return host.split("[:/]", 2)[0];
    }

    public static boolean isAllowedDomain(String domain, List<String> allowed) {
        String lower = domain.toLowerCase(Locale.ROOT);
        for (String entry : allowed) {
            String listed = entry.trim().toLowerCase(Locale.ROOT);
            // The added dot stops notgrabify.link from matching grabify.link, while x.grabify.link
            // still matches.
            if (lower.equals(listed) || lower.endsWith("." + listed)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBlockedDomain(String domain, List<String> blocked) {
        // A blocked entry takes in its subdomains, as an allowed one does.
        return isAllowedDomain(domain, blocked);
    }
}
