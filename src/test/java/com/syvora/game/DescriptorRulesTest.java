/*
 * Pins the accept and reject boundaries of DescriptorRules as plain JUnit without Android: content
 * ids, versions, entry scene paths, display text, and resolveInside, which must keep every
 * resolved path under the given root.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that descriptors, catalog entries and cache paths must meet. */
public class DescriptorRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void contentIds() {
        assertTrue(DescriptorRules.isSafeContentId("forest-2"));
        // Forty-eight characters is the longest accepted id and 49 fails; a leading hyphen,
        // uppercase, underscore, empty and null also fail.
        assertTrue(DescriptorRules.isSafeContentId("a".repeat(48)));
        assertFalse(DescriptorRules.isSafeContentId("a".repeat(49)));
        assertFalse(DescriptorRules.isSafeContentId("-forest"));
        assertFalse(DescriptorRules.isSafeContentId("Bad_Id"));
        assertFalse(DescriptorRules.isSafeContentId(""));
        assertFalse(DescriptorRules.isSafeContentId(null));
    }

    @Test
    public void versions() {
        assertTrue(DescriptorRules.isSafeVersion("1.20.3"));
        // Nine-digit parts pass and ten-digit ones fail; a leading zero or only two parts also
        // fail.
        assertTrue(DescriptorRules.isSafeVersion("0.0.999999999"));
        assertFalse(DescriptorRules.isSafeVersion("01.2.3"));
        assertFalse(DescriptorRules.isSafeVersion("1.2"));
        assertFalse(DescriptorRules.isSafeVersion("1.2.1234567890"));
    }

    @Test
    public void entryScenes() {
        assertTrue(DescriptorRules.isSafeEntryScene("res://packs/forest/main.tscn"));
        assertFalse(DescriptorRules.isSafeEntryScene("res://packs/../main.tscn"));
        assertFalse(DescriptorRules.isSafeEntryScene("user://main.tscn"));
        assertFalse(DescriptorRules.isSafeEntryScene("res://main.gd"));
    }

    @Test
    public void displayText() {
        // Characters such as CJK and a surrogate-pair emoji pass; the second argument caps length,
        // so "abcd" fails at 3, and line breaks, NEL and the U+202E and U+2066 direction controls
        // fail.
        assertTrue(DescriptorRules.isSafeDisplayText("森林 \uD83C\uDF32", 80, false));
        assertTrue(DescriptorRules.isSafeDisplayText("", 240, true));
        assertFalse(DescriptorRules.isSafeDisplayText(" ", 80, false));
        assertFalse(DescriptorRules.isSafeDisplayText("abcd", 3, true));
        assertFalse(DescriptorRules.isSafeDisplayText("a\nb", 80, true));
        assertFalse(DescriptorRules.isSafeDisplayText("a\u0085b", 80, true));
        assertFalse(DescriptorRules.isSafeDisplayText("a\u202Eb", 80, true));
        assertFalse(DescriptorRules.isSafeDisplayText("a\u2066b", 80, true));
    }

    @Test
    public void resolveInsideKeepsPathsUnderTheRoot() throws Exception {
        File root = folder.newFolder("cache");
        // Canonical paths are compared so that the check does not depend on how the two paths are
        // spelled.
        assertEquals(new File(root, "forest/1.0.0/forest.pck").getCanonicalPath(),
                DescriptorRules.resolveInside(root, "forest", "1.0.0", "forest.pck")
                        .getCanonicalPath());
        assertThrows(SecurityException.class,
                () -> DescriptorRules.resolveInside(root, "..", "outside"));
        // A sibling named cache2 begins with the root's name, so it escapes although a plain
        // string prefix test would let it through; "." names the root itself and is also refused.
        assertThrows(SecurityException.class,
                () -> DescriptorRules.resolveInside(root, "..", "cache2", "x"));
        assertThrows(SecurityException.class, () -> DescriptorRules.resolveInside(root, "."));
    }
}
