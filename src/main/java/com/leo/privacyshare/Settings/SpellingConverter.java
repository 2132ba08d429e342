package com.leo.privacyshare.Settings;

import android.icu.text.Transliterator;

/**
 * Spells a name in Latin letters without accents (Chinese through its pinyin), so its first
 * letter gives the name's section.
 */
public final class SpellingConverter {
    private static SpellingConverter instance;
    private final Transliterator transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");

    private SpellingConverter() {
    }

    public static synchronized SpellingConverter getInstance() {
        if (instance == null) {
            instance = new SpellingConverter();
        }
        return instance;
    }

    public String getSpelling(String text) {
        return transliterator.transliterate(text);
    }
}
