package prinovan.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import prinovan.util.xml.Tag;

/**
 * Conversions between the text values of the protocol and Java values.
 */
public class Convert {

    /**
     * The one date format of the protocol; no integer or decimal text parses as it.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * @throws NumberFormatException when the text is not an integer
     */
    public static int toInt(String text) throws NumberFormatException {
        return Integer.parseInt(text);
    }

    /**
     * Lenient: null, empty or unreadable text gives 0.
     */
    public static int intValue(String text) {
        try {
            return (text == null || text.isEmpty()) ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long toLong(String text) throws NumberFormatException {
        return Long.parseLong(text);
    }

    /**
     * The 0-based index-th part of text split by delimiter, or "" when there is no such part.
     */
    public static String field(String text, String delimiter, int index) {
        String[] parts = text.split(Pattern.quote(delimiter), -1);
        return (index >= 0 && index < parts.length) ? parts[index] : "";
    }

    public static Decimal toDecimal(String text) throws NumberFormatException {
        return new Decimal(text);
    }

    public static String toString(Decimal value) {
        return value.toString();
    }

    /**
     * The whole text must match the date format.
     */
    public static Date toDate(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length()) {
            throw new ParseException("Unparseable date: \"" + text + "\"", position.getErrorIndex());
        }
        return date;
    }

    public static String toString(Date value) {
        return new SimpleDateFormat(DATE_FORMAT).format(value);
    }

    /**
     * A map of the two tag fields, "&attributes" and "&value", as a Tag; missing attributes give an
     * empty attribute map.
     * @throws IllegalArgumentException when the map holds any other field
     */
    @SuppressWarnings("unchecked")
    public static Tag mapToTag(Map<String, Object> map) {
        for (String key : map.keySet()) {
            if (!key.equals("&attributes") && !key.equals("&value")) {
                throw new IllegalArgumentException("Field " + key + " is not part of a tag");
            }
        }
        Object attributes = map.get("&attributes");
        Map<String, String> attributeMap = (attributes == null) ? new HashMap<String, String>()
                : toStringMap((Map<String, Object>) attributes);
        return new Tag(map.get("&value"), attributeMap);
    }

    /**
     * @throws IllegalArgumentException when a value is neither a String nor null
     */
    public static Map<String, String> toStringMap(Map<String, Object> map) {
        Map<String, String> stringMap = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value != null && !(value instanceof String)) {
                throw new IllegalArgumentException("Value of " + entry.getKey() + " is a "
                        + value.getClass().getName());
            }
            stringMap.put(entry.getKey(), (String) value);
        }
        return stringMap;
    }
}
