/*
 * A recursive-descent JSON parser over one string with a single cursor, pos, that every private
 * method reads and advances. parse calls value, which dispatches on the first character to object,
 * array, string, literal or number handling. consume and expect skip whitespace before testing a
 * character, so whitespace between tokens is allowed everywhere. error turns the current cursor
 * into a 1-based position in the message.
 */
package com.sellenex.crashdoctor.rules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader: objects become insertion-ordered Maps, arrays Lists, numbers Long or
 * Double. Malformed input throws IllegalArgumentException naming the position.
 */
public final class MiniJson {

    private final String text;
    /**
     * Index of the next unread character; each method leaves it just past what it consumed.
     */
    private int pos;

    private MiniJson(String text) {
        this.text = text;
    }

    public static Object parse(String text) {
        MiniJson json = new MiniJson(text);
        Object value = json.value();
        json.skipSpace();
        // Anything but whitespace after the value is rejected; for example, "1 2" reads 1, skips
        // to index 2, and fails "at character 3".
        if (json.pos < text.length()) {
            throw json.error("unexpected text after the value");
        }
        return value;
    }

    private Object value() {
        skipSpace();
        if (pos >= text.length()) {
            throw error("unexpected end of input");
        }
        char c = text.charAt(pos);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            // consume skips whitespace first, so "{ }" is an empty object.
            if (!consume('}')) {
                do {
                    skipSpace();
                    if (pos >= text.length() || text.charAt(pos) != '"') {
                        throw error("expected a quoted key");
                    }
                    String key = string();
                    expect(':');
                    // A repeated key keeps its first position in the LinkedHashMap but takes the
                    // later value.
                    map.put(key, value());
                } while (consume(','));
                expect('}');
            }
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos++;
            if (!consume(']')) {
                do {
                    list.add(value());
                } while (consume(','));
                expect(']');
            }
            return list;
        }
        if (c == '"') {
            return string();
        }
        // Literals are matched by prefix only, so "trueX" yields true here and leaves X for the
        // caller to reject.
        for (String word : new String[] {"true", "false", "null"}) {
            if (text.startsWith(word, pos)) {
                pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos;
        // Collects any run of sign, digit, dot and exponent characters and lets Long or Double
        // decide; for example, "-12" becomes the Long -12, "1.5e3" becomes the Double 1500.0, and
        // "1-2" fails both.
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        String number = text.substring(start, pos);
        try {
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        } catch (NumberFormatException e) {
            // The cursor is moved back so the error points at the first character of the bad
            // token, not past it.
            pos = start;
            throw error("unexpected character '" + c + "'");
        }
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        // Steps over the opening quote, which the caller has already checked.
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= text.length()) {
                // A backslash as the last character falls through to "unterminated string".
                break;
            }
            char e = text.charAt(pos++);
            switch (e) {
                case 'n' -> sb.append('\n');
                case 't' -> sb.append('\t');
                case 'r' -> sb.append('\r');
                case 'b' -> sb.append('\b');
                case 'f' -> sb.append('\f');
                case 'u' -> {
                    if (pos + 4 > text.length()) {
                        throw error("bad \\u escape");
                    }
                    try {
                        // Four hex digits make one UTF-16 char, so a character outside the BMP
                        // needs two escapes in a row.
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("bad \\u escape");
                    }
                    pos += 4;
                }
                case '"', '\\', '/' -> sb.append(e);
                default -> throw error("bad escape '\\" + e + "'");
            }
        }
        throw error("unterminated string");
    }

    private boolean consume(char c) {
        skipSpace();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!consume(c)) {
            throw error("expected '" + c + "'");
        }
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private IllegalArgumentException error(String what) {
        // pos is 0-based; adding 1 gives the 1-based character number shown to users.
        return new IllegalArgumentException(what + " at character " + (pos + 1));
    }
}
