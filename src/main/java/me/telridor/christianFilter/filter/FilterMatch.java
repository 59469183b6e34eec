/*
 * Result of a filter hit: category, the rule that fired and the text matched.
 */
package me.telridor.christianFilter.filter;

public record FilterMatch(FilterType type, String rule, String matchedText) {
}
