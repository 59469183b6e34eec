/*
 * Categories of filter hit, one per check that findMatch performs.
 */
package me.telridor.christianFilter.filter;

public enum FilterType {
    WORD,
    GENERATED_REGEX,
    MANUAL_REGEX,
    LINK,
    DOMAIN,
    IP
}
