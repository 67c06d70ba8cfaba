package com.obravan.utility;

import android.content.Context;
import android.text.Layout;
import android.util.Patterns;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static string helpers: validity checks, casing, joining, HTML entity decoding and shortening a
 * TextView's text to a number of lines.
 */
public class StringUtils {

    private static final String ELLIPSIS = "\u2026";

    private static final Pattern HTML_ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    private static final Map<String, String> HTML_ENTITIES = new HashMap<String, String>() {{
        put("amp", "&");
        put("lt", "<");
        put("gt", ">");
        put("quot", "\"");
        put("apos", "'");
        put("nbsp", "\u00A0");
        put("copy", "\u00A9");
        put("reg", "\u00AE");
        put("euro", "\u20AC");
        put("pound", "\u00A3");
    }};

    /**
     * True for a non-null string that holds more than whitespace.
     */
    public static boolean isValid(String text) {
        return text != null && text.trim().length() > 0;
    }

    public static boolean isValidEmail(String email) {
        return isValid(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Upper-cases the first letter of each word and leaves the other letters as they are.
     */
    public static String toCapitalCase(String text) {
        return toCapitalCase(text, false);
    }

    /**
     * Upper-cases the first letter of each word; with lowerCaseRest the other letters are
     * lower-cased, so "US DOLLAR" gives "Us Dollar".
     */
    public static String toCapitalCase(String text, boolean lowerCaseRest) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        StringBuilder result = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                wordStart = true;
                result.append(c);
            } else if (wordStart) {
                wordStart = false;
                result.append(Character.toUpperCase(c));
            } else {
                result.append(lowerCaseRest ? Character.toLowerCase(c) : c);
            }
        }
        return result.toString();
    }

    /**
     * Upper-cases the first letter of the text only.
     */
    public static String toSentenceCase(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Capitalises every occurrence of the given words or phrases inside text, ignoring case, e.g.
     * "sign up for free" with {"sign up"} gives "Sign Up for free".
     */
    public static String toTitleCase(String text, String[] words) {
        if (text == null || words == null) {
            return text;
        }

        String result = text;
        for (String word : words) {
            if (!isValid(word)) {
                continue;
            }
            Matcher matcher = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE).matcher(result);
            result = matcher.replaceAll(Matcher.quoteReplacement(toCapitalCase(word)));
        }
        return result;
    }

    /**
     * Joins the items with the separator; a null list gives "".
     */
    public static String arrayToString(List<String> items, String separator) {
        StringBuilder result = new StringBuilder();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (i > 0 && separator != null) {
                    result.append(separator);
                }
                result.append(items.get(i));
            }
        }
        return result.toString();
    }

    /**
     * Replaces line breaks by spaces and trims the ends.
     */
    public static String trimAndRemoveNewLinesFrom(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("[\\r\\n]+", " ").trim();
    }

    /**
     * Decodes numeric entities and the common named ones (&amp;amp; &amp;lt; ...). Unknown names
     * stay as written.
     */
    public static String unescapeHtml3(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }

        Matcher matcher = HTML_ENTITY.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String replacement = null;
            try {
                if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    replacement = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
                } else if (entity.startsWith("#")) {
                    replacement = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
                } else {
                    replacement = HTML_ENTITIES.get(entity.toLowerCase());
                }
            } catch (IllegalArgumentException e) {
                replacement = null;
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * The view's text cut after its first maxLines laid-out lines, ending in an ellipsis. Text
     * that fits, or a view not laid out yet, is returned whole.
     */
    public static CharSequence getMoreString(Context context, TextView textView, int maxLines) {
        CharSequence text = textView.getText();
        Layout layout = textView.getLayout();
        if (layout == null || maxLines <= 0 || layout.getLineCount() <= maxLines) {
            return text;
        }

        String shown = text.subSequence(0, layout.getLineEnd(maxLines - 1)).toString().trim();
        // Make room for the ellipsis on the last line.
        if (shown.length() > 2) {
            shown = shown.substring(0, shown.length() - 2).trim();
        }
        return shown + ELLIPSIS;
    }
}
