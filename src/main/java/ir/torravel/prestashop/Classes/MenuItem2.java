package ir.torravel.prestashop.Classes;

public class MenuItem2 {

    public int position;
    public String title;
    public String url;
    public boolean selected = false;

    /**
     * Stays null unless an error is set.
     */
    public String errorMessage = null;
}
