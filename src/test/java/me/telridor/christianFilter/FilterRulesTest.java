/*
 * Checks which rule /cf check reports for sample messages: words found after accent, look-alike,
 * repeat and leet folding, manual and wildcard patterns, and link, IP and domain rules. Config
 * switches are flipped with editConfig to show the effect of each.
 */
package me.telridor.christianFilter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FilterRulesTest extends StandInTest {

    private String check(String message) throws Exception {
        return run("cf check " + message);
    }

    @Test
    void wordsAreFoundBehindAccentsLookAlikesRepeatsAndLeet() throws Exception {
        assertTrue(check("you are sh\u00eet").contains("Blocked by WORD rule: shit"));
        assertTrue(check("what a b\u0456tch").contains("Blocked by WORD rule: bitch"));
        assertTrue(check("shiiiiit happens").contains("Blocked by WORD rule: shit"));
        assertTrue(check("sh1t happens").contains("Blocked by WORD rule: shit"));
        assertTrue(check("Have a blessed day, friends!").contains("That message is clean."));

        editConfig("normalize-leet: true", "normalize-leet: false");
        // With leet folding off, sh1t is caught instead by a regex generated from the word,
        // auto:shit.
        assertTrue(check("sh1t happens").contains("Blocked by GENERATED_REGEX rule: auto:shit text: sh1t"));
    }

    @Test
    void wildcardWordsManualPatternsAndInvalidPatterns() throws Exception {
        assertTrue(check("what the fucking hell").contains("text: fucking"));
        assertTrue(check("wtf was that").contains("Blocked by MANUAL_REGEX"));

        editConfig("blocked-patterns:", "blocked-patterns:\n  - '(unclosed'");
        assertTrue(output().contains("[ChristianFilter] Invalid regex in blocked-patterns: (unclosed"));
        // The invalid pattern is reported and skipped, while other patterns and words still apply.
        assertTrue(check("wtf was that").contains("Blocked by MANUAL_REGEX"));
        assertTrue(check("you are shit").contains("Blocked by WORD"));
    }

    @Test
    void linksIpsAndDomains() throws Exception {
        assertTrue(check("join 1.2.3.4:25565 now").contains("Blocked by IP rule: ip-address text: 1.2.3.4:25565"));
        // The spaced dot is read as a real dot before the domain check.
        assertTrue(check("see grabify dot link").contains("Blocked by DOMAIN rule: grabify.link"));
        assertTrue(check("see www.x.GRABIFY[.]link/abc").contains("Blocked by DOMAIN rule: x.grabify.link"));
        assertTrue(check("see example.com").contains("clean"));
        assertTrue(check("see minecraft.net or grabify.link").contains("Blocked by DOMAIN rule: grabify.link"));

        editConfig("block-all-links: false", "block-all-links: true");
        assertTrue(check("see https://example.com/page").contains("Blocked by LINK rule: example.com"));
        assertTrue(check("see https://www.minecraft.net/store").contains("clean"));

        editConfig("block-links: true", "block-links: false");
        // Turning block-links off also stops the IP and domain checks.
        assertTrue(check("join 1.2.3.4 or grabify dot link or example.com").contains("clean"));
    }
}
