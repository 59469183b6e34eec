/*
 * Screens player text against blocked words, wildcard words, generated and hand-written regexes,
 * IP addresses and link domains, and returns the first hit as a FilterMatch. reload reads the
 * plugin config, builds every rule list and then publishes them through volatile fields as
 * unmodifiable lists, so findMatch running on other threads sees whole rule lists rather than
 * half-built ones. findMatch tries word rules, then regex rules, then links, each gated by its
 * flag, and stops at the first hit, bumping a shared counter. Until reload is first called, every
 * list is empty and blockLinks is false, so nothing matches.
 */
package me.telridor.christianFilter.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.telridor.christianFilter.ChristianFilter;

public class FilterEngine {

    private final ChristianFilter plugin;

    private volatile List<String> blockedWords = List.of();
    /**
     * Blocked words with every '*' removed; these literal forms are what findMatch tests as whole
     * words.
     */
    private volatile Set<String> blockedWordsNormalized = Set.of();
    private volatile List<String> blockedDomains = List.of();
    private volatile List<String> allowedDomains = List.of();

    /**
     * Built only for words containing '*'; words without one have no entry here.
     */
    private volatile List<Pattern> wildcardPatterns = List.of();
    private volatile List<PatternRule> generatedRegexRules = List.of();
    private volatile List<PatternRule> manualRegexRules = List.of();

    private volatile boolean normalizeLeet;
    private volatile boolean blockLinks;
    private volatile boolean blockAllLinks;

    /**
     * Counts matches returned by findMatch; nothing in this class resets it.
     */
    private final AtomicLong triggerCounter = new AtomicLong();

    public FilterEngine(ChristianFilter plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        normalizeLeet = plugin.getConfig().getBoolean("settings.normalize-leet", true);
        blockLinks = plugin.getConfig().getBoolean("settings.block-links", true);
        blockAllLinks = plugin.getConfig().getBoolean("settings.block-all-links", false);

        // A LinkedHashSet keeps config order and drops duplicates after trimming and lowercasing,
        // so " Foo" and "foo" become one entry; blank entries are skipped.
        Set<String> words = new LinkedHashSet<>();
        for (String value : plugin.getConfig().getStringList("blocked-words")) {
            String trimmed = value.trim().toLowerCase(Locale.ROOT);
            if (!trimmed.isEmpty()) {
                words.add(trimmed);
            }
        }

        List<Pattern> wildcard = new ArrayList<>();
        Set<String> normalizedWords = new LinkedHashSet<>();
        List<PatternRule> autoRegex = new ArrayList<>();

        for (String word : words) {
            // For example "bad*" is stored as "bad", so the literal check also fires on the bare
            // stem.
            normalizedWords.add(word.replace("*", ""));
            if (word.contains("*")) {
                // For "bad*" this behaves like \bbad\w*\b, matching "bad" and "badly" as whole
                // words.
                String regex = "\\b" + wordToWildcardRegex(word) + "\\b";
                wildcard.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
            }
            // Every word, wildcard or not, also gets a generated rule named "auto:" plus the word.
            autoRegex.add(new PatternRule("auto:" + word, RegexGenerator.generateForWord(word)));
        }

        List<PatternRule> manualRegex = new ArrayList<>();
        for (String regex : plugin.getConfig().getStringList("blocked-patterns")) {
            // A pattern that fails to compile is logged and skipped; the remaining patterns still
            // load.
            try {
                manualRegex.add(new PatternRule("manual:" + regex, Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)));
            } catch (Exception ex) {
                plugin.getLogger().warning("Invalid regex in blocked-patterns: " + regex + " (" + ex.getMessage() + ")");
            }
        }

        // The fields are assigned only after every list is built, so readers never see a
        // half-filled list.
        blockedWords = List.copyOf(words);
        blockedWordsNormalized = Collections.unmodifiableSet(normalizedWords);
        wildcardPatterns = List.copyOf(wildcard);
        generatedRegexRules = List.copyOf(autoRegex);
        manualRegexRules = List.copyOf(manualRegex);

        // Domains are copied as written, with no trimming or lowercasing.
        blockedDomains = List.copyOf(plugin.getConfig().getStringList("blocked-domains"));
        allowedDomains = List.copyOf(plugin.getConfig().getStringList("allowed-domains"));
    }

    /**
     * Each word rule is tried against the lowercased raw text and the normalized text; literal
     * words are also tried against the collapsed form, which wildcard patterns never see.
     */
    public Optional<FilterMatch> findMatch(String message, boolean checkWord, boolean checkRegex, boolean checkLinks) {
        String rawLower = message.toLowerCase(Locale.ROOT);
        String normalized = TextNormalizer.normalize(message, normalizeLeet).toLowerCase(Locale.ROOT);
        String normalizedCollapsed = TextNormalizer.collapseRepeats(normalized);

        if (checkWord) {
            for (String blockedWord : blockedWordsNormalized) {
                // The set iterates in config order, so the earliest configured word that matches
                // is the one reported.
                if (containsWord(rawLower, blockedWord) || containsWord(normalized, blockedWord) || containsWord(normalizedCollapsed, blockedWord)) {
                    return Optional.of(trigger(new FilterMatch(FilterType.WORD, blockedWord, blockedWord)));
                }
            }

            for (Pattern wildcardPattern : wildcardPatterns) {
                Matcher rawMatch = wildcardPattern.matcher(rawLower);
                if (rawMatch.find()) {
                    // For wildcard hits the rule is the pattern source and the matched text is the
                    // substring found.
                    return Optional.of(trigger(new FilterMatch(FilterType.WORD, wildcardPattern.pattern(), rawMatch.group())));
                }
                Matcher normalizedMatch = wildcardPattern.matcher(normalized);
                if (normalizedMatch.find()) {
                    return Optional.of(trigger(new FilterMatch(FilterType.WORD, wildcardPattern.pattern(), normalizedMatch.group())));
                }
            }
        }

        if (checkRegex) {
            for (PatternRule rule : generatedRegexRules) {
                // Regex rules run on the untouched message and rely on their case-insensitive
                // flags instead of the lowercased forms.
                Matcher matcher = rule.pattern.matcher(message);
                if (matcher.find()) {
                    return Optional.of(trigger(new FilterMatch(FilterType.GENERATED_REGEX, rule.name, matcher.group())));
                }
            }
            for (PatternRule rule : manualRegexRules) {
                Matcher matcher = rule.pattern.matcher(message);
                if (matcher.find()) {
                    return Optional.of(trigger(new FilterMatch(FilterType.MANUAL_REGEX, rule.name, matcher.group())));
                }
            }
        }

        // Links are checked only when the caller asks and the block-links setting is on.
        if (checkLinks && blockLinks) {
            String obfuscated = UrlIpDetector.normalizeObfuscated(message);

            String ip = UrlIpDetector.findIp(obfuscated);
            if (ip != null) {
                return Optional.of(trigger(new FilterMatch(FilterType.IP, "ip-address", ip)));
            }

            for (String url : UrlIpDetector.findUrls(obfuscated)) {
                String domain = UrlIpDetector.extractDomain(url);
                boolean allowed = UrlIpDetector.isAllowedDomain(domain, allowedDomains);
                // With block-all-links on, any URL whose domain is not allowed is reported as
                // LINK; otherwise only domains on the blocked list are reported, as DOMAIN.
                if (blockAllLinks && !allowed) {
                    return Optional.of(trigger(new FilterMatch(FilterType.LINK, domain, url)));
                }
                if (UrlIpDetector.isBlockedDomain(domain, blockedDomains)) {
                    return Optional.of(trigger(new FilterMatch(FilterType.DOMAIN, domain, url)));
                }
            }
        }

        return Optional.empty();
    }

    private boolean containsWord(String message, String word) {
        // A blank word would match almost any text, so it never matches.
        if (word.isBlank()) return false;
        // Whole-word match of the literal word anywhere in the message.
        return message.matches("(?s).*\\b" + Pattern.quote(word) + "\\b.*");
    }

    /**
     * Each literal character is quoted on its own so regex metacharacters in a word match
     * literally, and each '*' becomes \w*.
     */
    private String wordToWildcardRegex(String word) {
        StringBuilder builder = new StringBuilder();
        for (char c : word.toCharArray()) {
            if (c == '*') {
                builder.append("\\w*");
            } else {
                builder.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return builder.toString();
    }

    /**
     * Every match findMatch returns passes through here, so the counter equals the number of
     * reported hits.
     */
    private FilterMatch trigger(FilterMatch match) {
        triggerCounter.incrementAndGet();
        return match;
    }

    public long getTriggerCounter() {
        return triggerCounter.get();
    }

    public int getWordCount() {
        return blockedWords.size();
    }

    public int getGeneratedPatternCount() {
        return generatedRegexRules.size();
    }

    public int getManualPatternCount() {
        return manualRegexRules.size();
    }

    public int getDomainCount() {
        return blockedDomains.size();
    }

    /**
     * Returns the immutable list built by the last reload, not the live config.
     */
    public List<String> getBlockedWords() {
        return blockedWords;
    }

    public List<String> getBlockedDomains() {
        return blockedDomains;
    }

    public List<String> getAllowedDomains() {
        return allowedDomains;
    }

    /**
     * The word is appended raw; reload then trims and lowercases it, and duplicates collapse in
     * the rule set.
     */
    public void addWord(String word) {
        List<String> words = new ArrayList<>(plugin.getConfig().getStringList("blocked-words"));
        words.add(word);
        plugin.getConfig().set("blocked-words", words);
        plugin.saveConfig();
        reload();
    }

    public boolean removeWord(String word) {
        List<String> words = new ArrayList<>(plugin.getConfig().getStringList("blocked-words"));
        // Removes every config entry equal to the word ignoring case; an entry with surrounding
        // spaces is not matched because the comparison is not trimmed.
        boolean removed = words.removeIf(w -> w.equalsIgnoreCase(word));
        if (removed) {
            plugin.getConfig().set("blocked-words", words);
            plugin.saveConfig();
            reload();
        }
        return removed;
    }

    /**
     * The name carries an "auto:" or "manual:" prefix plus its source so a match shows which rule
     * fired.
     */
    public record PatternRule(String name, Pattern pattern) {
    }
}
