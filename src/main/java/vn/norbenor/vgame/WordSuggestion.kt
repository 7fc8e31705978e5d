/*
 * Holds one suggested word as a read-only value, compared by its word string.
 */
package vn.norbenor.vgame

data class WordSuggestion(val word: String)
