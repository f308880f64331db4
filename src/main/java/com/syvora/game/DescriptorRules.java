/*
 * Validates descriptor fields with anchored patterns and a code-point scan, and resolves paths
 * under a root directory. Each check returns false on null; resolveInside throws instead when its
 * canonical result leaves the root.
 */
package com.syvora.game;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/** Pure validation helpers. */
final class DescriptorRules {
    private static final Pattern CONTENT_ID = Pattern
            .compile("^[a-z0-9][a-z0-9-]{0,47}$");
    /**
     * Three dot-separated numbers, each at most nine digits with no leading zero, so every part
     * fits in an int: "1.0.10" passes, "1.02.0" fails.
     */
    private static final Pattern VERSION = Pattern.compile(
            "^(?:0|[1-9][0-9]{0,8})\\.(?:0|[1-9][0-9]{0,8})\\.(?:0|[1-9][0-9]{0,8})$");
    private static final Pattern ENTRY_SCENE = Pattern
            .compile("^res://[A-Za-z0-9_./-]+\\.tscn$");

    private DescriptorRules() {}

    static boolean isSafeContentId(String value) {
        return value != null && CONTENT_ID.matcher(value).matches();
    }

    static boolean isSafeVersion(String value) {
        return value != null && VERSION.matcher(value).matches();
    }

    static boolean isSafeEntryScene(String value) {
        return value != null
                && ENTRY_SCENE.matcher(value).matches()
                && !value.contains("..")
                && !value.contains("\\");
    }

    static boolean isSafeDisplayText(String value, int maximumCharacters,
            boolean allowEmpty) {
        // The limit counts UTF-16 units, so a supplementary character uses two; blank text fails
        // only when allowEmpty is false.
        if (value == null || value.length() > maximumCharacters
                || !allowEmpty && value.isBlank()) {
            return false;
        }
        int index = 0;
        while (index < value.length()) {
            int codepoint = value.codePointAt(index);
            // Rejects C0 and C1 controls (tab and newline included), Unicode line and paragraph
            // separators, and bidirectional marks, embeddings, overrides and isolates.
            if (codepoint <= 0x1F || codepoint >= 0x7F && codepoint <= 0x9F
                    || codepoint == 0x61C || codepoint == 0x200E
                    || codepoint == 0x200F || codepoint >= 0x2028
                    && codepoint <= 0x2029 || codepoint >= 0x202A
                    && codepoint <= 0x202E || codepoint >= 0x2066
                    && codepoint <= 0x2069) {
                return false;
            }
            index += Character.charCount(codepoint);
        }
        return true;
    }

    static File resolveInside(File root, String... segments)
            throws IOException {
        File candidate = root;
        for (String segment : segments) {
            candidate = new File(candidate, segment);
        }
        // Canonical paths resolve "..", "." and symbolic links before the prefix test; the
        // appended separator rejects the root itself and siblings like "/data/cache2" for root
        // "/data/cache".
        String rootPath = root.getCanonicalPath();
        String candidatePath = candidate.getCanonicalPath();
        if (!candidatePath.startsWith(rootPath + File.separator)) {
            throw new SecurityException("缓存路径越界");
        }
        return candidate;
    }
}
