/*
 * Checks SoundSearcher.matchString as a plain function with no Android setup, one assertion per
 * rule.
 */
package com.bravatro.thanks.touch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravatro.thanks.touch.utils.SoundSearcher;

import org.junit.Test;

/** The search and grouping rule of the contact lists: initials, syllables, letters and digits. */
public class GroupingRulesTest {

    @Test
    public void initialsMatchSyllablesAnywhereInTheNameOtherCharactersMatchThemselves() {
        assertTrue(SoundSearcher.matchString("김민수", "ㄱㅁ"));
        assertTrue(SoundSearcher.matchString("김민수", "ㅁㅅ"));
        assertTrue(SoundSearcher.matchString("김민수", "김ㅁ"));
        assertTrue(SoundSearcher.matchString("ㄱ", "ㄱ"));
        // Initials must match consecutive syllables in order, so skipping the middle syllable or
        // reversing the order fails.
        assertFalse(SoundSearcher.matchString("김민수", "ㄱㅅ"));
        assertFalse(SoundSearcher.matchString("김민수", "민ㄱ"));
        // Latin text matches as a substring regardless of case; a query longer than the name does
        // not match, and an empty query does.
        assertTrue(SoundSearcher.matchString("Alice", "LIC"));
        assertTrue(SoundSearcher.matchString("1번", "1"));
        assertFalse(SoundSearcher.matchString("민수", "민수야"));
        assertTrue(SoundSearcher.matchString("민수", ""));
    }
}
