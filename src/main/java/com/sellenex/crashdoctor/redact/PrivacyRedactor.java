package com.sellenex.crashdoctor.redact;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Redacts personally identifiable and sensitive information from text before it is shown,
 * written to a report, or copied to the clipboard.
 *
 * <p>Precondition: input text to redact (may be null or empty).
 * <p>Postconditions: known sensitive values (user home path, emails, access tokens, UUIDs)
 *    are replaced with stable placeholders while preserving the
 *    "public facts" of the analysis.
 * <p>Invariants: never widens what is redacted beyond the configured rules; the original
 * input is never mutated.
 */
public final class PrivacyRedactor {

    private static final String HOME_PLACEHOLDER = "<USER_HOME>";
    private static final String EMAIL_PLACEHOLDER = "<EMAIL>";
    private static final String TOKEN_PLACEHOLDER = "<TOKEN>";
    private static final String UUID_PLACEHOLDER = "<UUID>";

    private static final Pattern WINDOWS_USER_PATH =
            Pattern.compile("(?i)[A-Z]:[\\\\/]Users[\\\\/][^\\\\/\\r\\n:*?\"<>|]+");
    private static final Pattern UNIX_USER_PATH =
            Pattern.compile("/(?:home|Users)/[^/\\r\\n ]+");
    private static final Pattern EMAIL =
            Pattern.compile("[\\w.+-]+@[\\w-]+\\.[\\w.-]+");
    private static final Pattern JWT = Pattern.compile("eyJ[\\w-]{8,}\\.[\\w-]{8,}\\.[\\w-]+");
    private static final Pattern UUID = Pattern.compile(
            "\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b");
    private static final Pattern TOKEN_ARGUMENT = Pattern.compile(
            "(?i)(--(?:accessToken|session|uuid|clientId|xuid)[=\\s]+)\\S+");
    private static final Pattern TOKEN_ASSIGNMENT = Pattern.compile(
            "(?i)\\b((?:access[_-]?token|session[_-]?id|api[_-]?key|auth[_-]?token)\\s*[=:]\\s*)\\S+");

    private final Pattern userHomePattern;
    private final boolean enabled;

    /**
     * Creates a redactor that targets the given user home directory path.
     *
     * @param userHome the user home path (e.g., System.getProperty("user.home")); may be null or empty
     */
    public PrivacyRedactor(String userHome) {
        this.userHomePattern = buildHomePattern(userHome);
        this.enabled = true;
    }

    private PrivacyRedactor() {
        this.userHomePattern = null;
        this.enabled = false;
    }

    /**
     * Creates a redactor that targets the current system user home directory.
     *
     * @return a new PrivacyRedactor
     */
    public static PrivacyRedactor fromSystem() {
        return new PrivacyRedactor(System.getProperty("user.home", ""));
    }

    /**
     * Creates a redactor that does nothing (pass-through).
     *
     * @return a disabled PrivacyRedactor
     */
    public static PrivacyRedactor disabled() {
        return new PrivacyRedactor();
    }

    /**
     * Redacts sensitive information from text.
     *
     * @param text the text to redact (may be null or empty)
     * @return the redacted text; never null or empty if input is non-empty
     */
    public String redact(String text) {
        // Null and empty input both yield "" before the enabled check, so even a disabled redactor
        // never returns null.
        if (text == null || text.isEmpty()) {
            return "";
        }
        if (!enabled) {
            return text;
        }
        String result = text;
        if (userHomePattern != null) {
            // The exact home path runs before the generic path patterns, so a home outside /home,
            // /Users or X:\Users is still replaced. quoteReplacement keeps any '$' or '\' in the
            // placeholder literal.
            result = userHomePattern.matcher(result).replaceAll(Matcher.quoteReplacement(HOME_PLACEHOLDER));
        }
        // Named token arguments first (with capture groups)
        result = TOKEN_ARGUMENT.matcher(result).replaceAll("$1" + TOKEN_PLACEHOLDER);
        // Group 1 keeps the key and separator and only the value is replaced, e.g. "access_token:
        // abc123" becomes "access_token: <TOKEN>". These run before the UUID pass, so a --uuid
        // value ends up as <TOKEN>, not <UUID>.
        result = TOKEN_ASSIGNMENT.matcher(result).replaceAll("$1" + TOKEN_PLACEHOLDER);
        // JWTs
        result = JWT.matcher(result).replaceAll(TOKEN_PLACEHOLDER);
        // Fallback user paths
        result = WINDOWS_USER_PATH.matcher(result).replaceAll(Matcher.quoteReplacement(HOME_PLACEHOLDER));
        // Only the first segment after /home or /Users is consumed, so "/home/alice/.minecraft"
        // becomes "<USER_HOME>/.minecraft".
        result = UNIX_USER_PATH.matcher(result).replaceAll(Matcher.quoteReplacement(HOME_PLACEHOLDER));
        // Email addresses
        result = EMAIL.matcher(result).replaceAll(EMAIL_PLACEHOLDER);
        // UUIDs
        result = UUID.matcher(result).replaceAll(UUID_PLACEHOLDER);
        return result;
    }

    private static Pattern buildHomePattern(String userHome) {
        // A null or blank home yields no pattern, and redact then relies on the generic path
        // patterns alone.
        if (userHome == null || userHome.isBlank()) {
            return null;
        }
        // Normalize separators, then match either separator style at each separator position.
        String normalized = userHome.replace('\\', '/');
        // Example: "C:\Users\Bob" becomes C, ':', then [\\/], and so on. Case-insensitive, it also
        // matches "c:/users/bob". Each other char is quoted, so '.' or '$' in a path is literal.
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (c == '/') {
                regex.append("[\\\\/]");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }
}
