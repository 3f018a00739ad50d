/* Stand-in for the native p7zip library com.hzy.libp7zip (not served): executeCommand reads a 7z
 * command line the way the native wrapper does and runs the commands a, x, d and t through zip4j
 * (zip), commons-compress + xz (7z) and junrar (rar, read only). Exit codes as 7-Zip: 0 ok,
 * 1 warning, 2 fatal error, 7 command line error, 8 out of memory. Nothing reads stdin, so a
 * question 7-Zip would ask there (password, overwrite) ends as its end-of-input error, code 2. */
package com.hzy.libp7zip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class P7ZipApi {
    static final int OK = 0, WARNING = 1, FATAL = 2, CMD_ERROR = 7, MEM_ERROR = 8;

    public static int executeCommand(String command) {
        List<String> argv = command == null ? null : tokenize(command);
        if (argv == null || argv.size() < 3) {
            return CMD_ERROR;
        }
        String cmd = argv.get(1);
        String type = null, password = null, outDir = null, archive = null;
        long volumeSize = 0;
        int level = -1;
        boolean overwrite = false, recurse = false;
        List<String> names = new ArrayList<>();
        for (int i = 2; i < argv.size(); i++) {
            String arg = argv.get(i);
            String lower = arg.toLowerCase(Locale.US);
            if (arg.startsWith("-")) {
                if (lower.startsWith("-t")) {
                    type = lower.substring(2);
                    // 7-Zip also accepts other types, such as tar or gzip; only these three pass
                    // here.
                    if (!type.equals("zip") && !type.equals("7z") && !type.equals("rar")) {
                        return CMD_ERROR;
                    }
                } else if (lower.startsWith("-p")) {
                    password = arg.length() > 2 ? arg.substring(2) : null;
                } else if (lower.startsWith("-o")) {
                    outDir = arg.substring(2);
                } else if (lower.matches("-v\\d+[bkmg]?")) {
                    volumeSize = parseSize(lower.substring(2));
                    if (volumeSize <= 0) {
                        return CMD_ERROR;
                    }
                } else if (lower.matches("-mx=?\\d")) {
                    level = lower.charAt(lower.length() - 1) - '0';
                } else if (lower.equals("-aoa")) {
                    overwrite = true;
                } else if (lower.equals("-r") || lower.equals("-r-")) {
                    recurse = lower.equals("-r");
                } else {
                    // Any other switch, such as -y or -bd, gives code 7 here, though 7-Zip accepts
                    // it.
                    return CMD_ERROR;
                }
            } else if (archive == null) {
                archive = arg;
            } else if (arg.startsWith("@")) {
                if (!readListFile(arg.substring(1), names)) {
                    return CMD_ERROR;
                }
            } else {
                names.add(arg);
            }
        }
        if (archive == null || archive.isEmpty()) {
            return CMD_ERROR;
        }
        try {
            switch (cmd) {
                case "a":
                    return ArchiveIO.add(new File(archive), type, names, password, level, volumeSize);
                case "x":
                case "t":
                case "d":
                    return ArchiveIO.open(cmd, new File(archive), type, password,
                            new Selector(names, recurse), outDir == null ? new File("") : new File(outDir), overwrite);
                // The 7-Zip commands e, l and u give code 7 here.
                default:
                    return CMD_ERROR;
            }
        } catch (OutOfMemoryError e) {
            return MEM_ERROR;
        } catch (Exception e) {
            return FATAL;
        }
    }

    /**
     * Splits on blanks. A token that starts with ' or " runs to the next same quote (\ followed by
     * that quote gives the quote); elsewhere \ takes the next character as it is. A quote inside an
     * unquoted token, text glued to a closing quote or an open quote at the end make the line
     * invalid (null), as do more than 256 arguments or one longer than 511 bytes.
     */
    static List<String> tokenize(String s) {
        List<String> argv = new ArrayList<>();
        int i = 0, n = s.length();
        while (true) {
            while (i < n && isBlank(s.charAt(i))) {
                i++;
            }
            if (i >= n) {
                return argv;
            }
            StringBuilder sb = new StringBuilder();
            char quote = s.charAt(i);
            if (quote == '\'' || quote == '"') {
                i++;
                while (true) {
                    if (i >= n) {
                        return null;
                    }
                    char c = s.charAt(i++);
                    if (c == quote) {
                        break;
                    }
                    if (c == '\\' && i < n && s.charAt(i) == quote) {
                        c = s.charAt(i++);
                    }
                    sb.append(c);
                }
                if (i < n && !isBlank(s.charAt(i))) {
                    return null;
                }
            } else {
                while (i < n && !isBlank(s.charAt(i))) {
                    char c = s.charAt(i++);
                    if (c == '\'' || c == '"') {
                        return null;
                    }
                    if (c == '\\' && i < n) {
                        c = s.charAt(i++);
                    }
                    sb.append(c);
                }
            }
            String arg = sb.toString();
            if (argv.size() >= 256 || arg.getBytes(StandardCharsets.UTF_8).length > 511) {
                return null;
            }
            argv.add(arg);
        }
    }

    private static boolean isBlank(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /** "5m" gives 5 MiB; b, k, m and g as in 7-Zip's -v switch, no unit means bytes. */
    private static long parseSize(String s) {
        char unit = s.charAt(s.length() - 1);
        int shift = unit == 'k' ? 10 : unit == 'm' ? 20 : unit == 'g' ? 30 : 0;
        String digits = Character.isDigit(unit) ? s : s.substring(0, s.length() - 1);
        try {
            return Long.parseLong(digits) << shift;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** One path per line, UTF-8 (as CompressUtils.writeCompressFileList writes it). */
    private static boolean readListFile(String path, List<String> names) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    names.add(line.trim());
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
