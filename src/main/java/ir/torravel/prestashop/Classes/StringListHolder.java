/*
 * Holds two public string lists, each created empty so callers can add to them at once.
 */
package ir.torravel.prestashop.Classes;

import java.util.ArrayList;

public class StringListHolder {
    public ArrayList<String> primaryList = new ArrayList<>();
    public ArrayList<String> secondaryList = new ArrayList<>();
}
