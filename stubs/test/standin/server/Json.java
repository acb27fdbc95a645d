// Stand-in for the app's server: the small JSON reader and writer its replies and the app's JSON bodies need
// (the JDK has none). Objects become LinkedHashMap, arrays ArrayList, numbers Long or BigDecimal.
package standin.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int at;

    private Json(String s) { this.s = s; }

    static Object parse(String text) {
        Json r = new Json(text);
        Object value = r.value();
        r.space();
        if (r.at < text.length()) throw new IllegalArgumentException("Unexpected text at " + r.at);
        return value;
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object v, StringBuilder out) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            out.append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v));
        } else if (v instanceof Map || v instanceof Collection) {
            boolean map = v instanceof Map;
            out.append(map ? '{' : '[');
            for (Object item : map ? ((Map<?, ?>) v).entrySet() : (Collection<?>) v) {
                if (out.charAt(out.length() - 1) != (map ? '{' : '[')) out.append(',');
                if (map) {
                    write(String.valueOf(((Map.Entry<?, ?>) item).getKey()), out);
                    out.append(':');
                    item = ((Map.Entry<?, ?>) item).getValue();
                }
                write(item, out);
            }
            out.append(map ? '}' : ']');
        } else {
            out.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }

    private void space() { while (at < s.length() && Character.isWhitespace(s.charAt(at))) at++; }

    private Object value() {
        space();
        char c = s.charAt(at);
        if (c == '{' || c == '[') {
            boolean map = c == '{';
            Map<String, Object> object = new LinkedHashMap<>();
            List<Object> array = new ArrayList<>();
            at++;
            space();
            if (s.charAt(at) == (map ? '}' : ']')) {
                at++;
            } else {
                do {
                    if (map) {
                        space();
                        String key = string();
                        space();
                        expect(':');
                        object.put(key, value());
                    } else {
                        array.add(value());
                    }
                    space();
                } while (s.charAt(at++) == ',');
                if (s.charAt(at - 1) != (map ? '}' : ']')) throw new IllegalArgumentException("Bad JSON at " + (at - 1));
            }
            return map ? object : array;
        }
        if (c == '"') return string();
        for (Object literal : new Object[]{true, false, null}) {
            if (s.startsWith(String.valueOf(literal), at)) {
                at += String.valueOf(literal).length();
                return literal;
            }
        }
        int start = at;
        while (at < s.length() && "+-0123456789.eE".indexOf(s.charAt(at)) >= 0) at++;
        String n = s.substring(start, at);
        if (n.isEmpty()) throw new IllegalArgumentException("Unexpected '" + c + "' at " + start);
        return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : new BigDecimal(n);
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        for (char c = s.charAt(at++); c != '"'; c = s.charAt(at++)) {
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(at++);
            int i = "nrtbf".indexOf(e);
            if (i >= 0) b.append("\n\r\t\b\f".charAt(i));
            else if (e == 'u') b.append((char) Integer.parseInt(s.substring(at, at += 4), 16));
            else b.append(e);
        }
        return b.toString();
    }

    private void expect(char c) {
        if (at >= s.length() || s.charAt(at) != c) throw new IllegalArgumentException("Expected '" + c + "' at " + at);
        at++;
    }
}
