package cn.jalsavel.util;

public class StringUtil {

    /** A number or numeric text as an Integer; anything else counts as 0. */
    public static Integer getInteger(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
