/* Part of the stand-in for the native p7zip library (see P7ZipApi): 7-Zip's choice of entries by
 * the names given after the archive. */
package com.hzy.libp7zip;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

final class Selector {
    private final List<Pattern[]> patterns = new ArrayList<>();
    private final boolean recurse;

    Selector(List<String> names, boolean recurse) {
        this.recurse = recurse;
        for (String name : names) {
            String[] parts = split(name);
            Pattern[] pattern = new Pattern[parts.length];
            for (int i = 0; i < parts.length; i++) {
                StringBuilder regex = new StringBuilder();
                for (char c : parts[i].toCharArray()) {
                    regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
                }
                pattern[i] = Pattern.compile(regex.toString());
            }
            if (pattern.length > 0) {
                patterns.add(pattern);
            }
        }
    }

    /**
     * No names select every entry. A name matches the entry path from its root or, with -r, from
     * any folder down; an entry inside a matching folder is selected with it.
     */
    boolean matches(String entryName) {
        if (patterns.isEmpty()) {
            return true;
        }
        String[] parts = split(entryName);
        for (Pattern[] pattern : patterns) {
            for (int start = 0; start + pattern.length <= parts.length && (start == 0 || recurse); start++) {
                boolean ok = true;
                for (int j = 0; j < pattern.length && ok; j++) {
                    ok = pattern[j].matcher(parts[start + j]).matches();
                }
                if (ok) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Entry path with / separators, no leading, trailing, empty or "." parts. */
    static String clean(String name) {
        return String.join("/", split(name));
    }

    private static String[] split(String name) {
        List<String> parts = new ArrayList<>();
        for (String part : name.replace('\\', '/').split("/")) {
            if (!part.isEmpty() && !part.equals(".")) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }
}
