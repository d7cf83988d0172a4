/*
 * Data shapes for the shop's language settings as decoded from the server: text direction, the
 * offered languages and currencies, and a translation table.
 */
package ir.torravel.prestashop.CoreClasses;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalizationCore {
    /**
     * Only is_rtl == 1 counts as right-to-left. translations maps an English text to its
     * translation and is read by Tr.trans.
     */
    public class Localization {
        /**
         * A byte, so the server sends it as a number; a missing value stays 0, left-to-right.
         */
        public byte is_rtl = 0;
        public ArrayList<Language> languages = null;
        public ArrayList<Currency> currencies = null;
        public HashMap<String, String> translations = null;
    }

    public class Language {
        public int id_lang = 0;
        public String iso_code = null;
        public String name = null;
    }

    public class Currency {
        public int id_currency = 0;
        public String iso_code = null;
        public String name = null;
        public String sign = null;
    }
}
