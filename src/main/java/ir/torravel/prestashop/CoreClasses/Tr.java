/*
 * Looks up text in the translation map of G.getLocalization(); a null text gives null, and a
 * missing map gives the text unchanged.
 */
package ir.torravel.prestashop.CoreClasses;

import ir.torravel.prestashop.G;

import java.util.HashMap;

/**
 * App-wide texts: the server's translation of the English text, else the text itself.
 */
public class Tr {
    public static String trans(String text) {
        if (text == null) return null;
        HashMap<String, String> translations = G.getLocalization().translations;
        if (translations == null) return text;
        String translated = translations.get(text);
        // An empty translation counts as missing, so the English text is shown.
        return ToolsCore.isNullOrEmpty(translated) ? text : translated;
    }
}
