/*
 * Decides whether a search string occurs in a name, one start position at a time. Each bare
 * initial consonant in the search stands for any precomposed Hangul syllable that begins with it,
 * and every other character is compared ignoring case.
 */
package com.bravatro.thanks.touch.utils;

/**
 * Korean-aware substring search: a bare initial consonant in the search text matches any Hangul
 * syllable that starts with it, so "ㄱㅁ" finds "김민수".
 */
public class SoundSearcher {
	private static final char HANGUL_BEGIN_UNICODE = '가';
	private static final char HANGUL_LAST_UNICODE = '힣';
	/** Syllables per initial consonant: 21 vowels times 28 finals. */
	private static final int HANGUL_BASE_UNIT = 21 * 28;
	/** The 19 initial consonants in Unicode syllable order. */
	private static final char[] INITIAL_SOUND = { 'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ',
			'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };

	private static boolean isInitialSound(char c) {
		for (char initial : INITIAL_SOUND) {
			if (initial == c) {
				return true;
			}
		}
		return false;
	}

	private static boolean isHangul(char c) {
		return c >= HANGUL_BEGIN_UNICODE && c <= HANGUL_LAST_UNICODE;
	}

	private static char getInitialSound(char c) {
		// Syllables come in blocks of 588 per initial, so 민 (U+BBFC) lies 4092 past 가, 4092 / 588
		// = 6, and INITIAL_SOUND[6] is ㅁ.
		return INITIAL_SOUND[(c - HANGUL_BEGIN_UNICODE) / HANGUL_BASE_UNIT];
	}

	/**
	 * True when search occurs in value. A bare initial consonant of search matches a syllable
	 * starting with it; other characters match themselves, letters ignoring case. An empty
	 * search matches everything.
	 */
	public static boolean matchString(String value, String search) {
		// A search longer than value makes last negative, so the loop never runs and false is
		// returned.
		int last = value.length() - search.length();
		for (int i = 0; i <= last; i++) {
			int t = 0;
			while (t < search.length()) {
				char s = search.charAt(t);
				char v = value.charAt(i + t);
				// A full syllable in search is compared exactly, so 김 does not match 기.
				if (isInitialSound(s) && isHangul(v)) {
					if (getInitialSound(v) != s) {
						break;
					}
				} else if (Character.toLowerCase(s) != Character.toLowerCase(v)) {
					break;
				}
				t++;
			}
			if (t == search.length()) {
				return true;
			}
		}
		return false;
	}
}
