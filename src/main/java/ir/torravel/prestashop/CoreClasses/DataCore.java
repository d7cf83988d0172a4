/*
 * Common fields every answer's data carries, filled by Gson, plus a lookup of the screen texts the
 * server translated.
 */
package ir.torravel.prestashop.CoreClasses;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of every "data" object. Subclasses must not redeclare these names (Gson rejects a field
 * name declared twice in one class hierarchy).
 */
public class DataCore {
    /**
     * Gson keeps these defaults for fields the answer leaves out, so errors and messages stay null
     * when absent.
     */
    public boolean hasError = false;
    public ArrayList<String> errors = null;
    public String message = null;
    public String empty_message = null;
    /**
     * Texts of this screen, keyed by their English text, as sent by the server with the answer.
     */
    public HashMap<String, String> translations = null;

    /**
     * Returns the server's translation of text, or text itself when there is none. For example,
     * with no translations "Delete" gives "Delete".
     */
    public String translate(String text) {
        if (this.translations == null || text == null)
            return text;
        String translated = this.translations.get(text);
        return translated == null ? text : translated;
    }
}
