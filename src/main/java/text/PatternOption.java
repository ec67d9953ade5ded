/* Regex options, as kotlin.text.RegexOption. */
package text;

public enum PatternOption {
    IGNORE_CASE, MULTILINE, LITERAL, UNIX_LINES, COMMENTS, DOT_MATCHES_ALL, CANON_EQ
}
