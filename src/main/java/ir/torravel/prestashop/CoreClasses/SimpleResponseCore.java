/*
 * Reads an answer whose data needs no screen-specific fields as plain DataCore.
 */
package ir.torravel.prestashop.CoreClasses;

public class SimpleResponseCore {
    /**
     * For answers whose data carries only the common fields (message, errors).
     */
    public class SimpleResponse extends ResponseCore{
        public DataCore data = null;
    }
}
