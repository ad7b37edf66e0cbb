/*
 * Scans the Java sources of three sibling server folders as plain text and gathers message keys
 * into sorted sets. It then loads the bundle from the test classpath and records every key it
 * cannot resolve. A minimum key count makes a scan that finds almost nothing fail too.
 */
package com.lannetra.server.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Fails when a message key used in the sources of the three folders has no text in
 * messages.properties. Keys are the "msg."/"mgs." words inside string literals (getMessage calls,
 * exception codes, validation messages, OperatorLogCompar names, [[key]] log labels), the literal
 * first argument of getMessage* and PropertiesUtil.getProperty, and the "%s" key of CommonService
 * expanded with every .operate("...") value.
 */
class MessagesBundleTest {

    /**
     * Matches a double-quoted string and lets escaped characters through, so an inner \" does not
     * end it; group 1 is the text between the quotes.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    /**
     * The lookbehind stops a key from starting mid-word or after a dot, so xmsg.a is skipped. The
     * key must end on a word character, so "msg.save." yields msg.save.
     */
    private static final Pattern KEY = Pattern.compile("(?<![\\w.])(?:msg|mgs)\\.[\\w.%-]*\\w");
    private static final Pattern CALL =
            Pattern.compile("(?:getMessage\\w*|PropertiesUtil\\.getProperty)\\(\\s*\"([^\"]+)\"");
    private static final Pattern OPERATE = Pattern.compile("\\.operate\\(\"(\\w+)\"\\)");

    @Test
    void everyKeyHasAText() throws Exception {
        Set<String> keys = new TreeSet<>();
        Set<String> operates = new TreeSet<>();
        for (String folder : new String[] {"../001_server", "../002_server", "../003_server"}) {
            try (Stream<Path> files = Files.walk(Paths.get(folder, "src/main/java"))) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                    String src = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                    collect(CALL.matcher(src), keys);
                    collect(OPERATE.matcher(src), operates);
                    // Comment lines are skipped line by line here, but CALL and OPERATE above ran
                    // on the whole file, comments included.
                    for (String line : src.split("\n")) {
                        String t = line.trim();
                        if (t.startsWith("//") || t.startsWith("*") || t.startsWith("/*")) {
                            continue;
                        }
                        // Character literals are blanked first, so a quote char such as '"' cannot
                        // open a false string and shift the pairing of the rest of the line.
                        Matcher lit = LITERAL.matcher(line.replaceAll("'(?:[^'\\\\]|\\\\.)'", "''"));
                        while (lit.find()) {
                            Matcher key = KEY.matcher(lit.group(1));
                            while (key.find()) {
                                keys.add(key.group());
                            }
                        }
                    }
                }
            }
        }
        Properties bundle = new Properties();
        bundle.load(new InputStreamReader(
                getClass().getResourceAsStream("/messages.properties"), StandardCharsets.UTF_8));
        Set<String> missing = new TreeSet<>();
        for (String key : keys) {
            // A key without %s is checked once as it stands; msg.%s.ok with operates add and del
            // is checked as msg.add.ok and msg.del.ok.
            for (String op : key.contains("%s") ? operates : Set.of("")) {
                String k = key.replace("%s", op);
                if (bundle.getProperty(k) == null) {
                    missing.add(k);
                }
            }
        }
        assertTrue(keys.size() > 600, "too few keys found: " + keys.size());
        assertTrue(missing.isEmpty(), "messages.properties lacks " + missing);
    }

    private static void collect(Matcher m, Set<String> into) {
        while (m.find()) {
            into.add(m.group(1));
        }
    }
}
