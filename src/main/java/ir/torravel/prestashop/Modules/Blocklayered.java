/*
 * Holds the data classes for layered filters. A FilterBlock carries a list of Filter entries, and
 * each Filter maps string keys to FilterValue items and records how it is shown. The nested
 * constant classes give the codes stored in Filter.filter_type and Filter.type_lite. Apart from
 * creating a FilterValue, no method does any work, so all state lives in public fields that
 * callers fill and read directly.
 */
package ir.torravel.prestashop.Modules;

import java.util.ArrayList;
import java.util.HashMap;

public class Blocklayered {

    /**
     * مقادیر فیلتر که در جدول بلاک لایروید قرار می‌گیرند
     */
    public class Filter{
        public HashMap<String, FilterValue> values = null;
        public ArrayList<ArrayList<Integer>> list_of_values = null;
        public ArrayList<String> values_order = null;
        /**
         * مقدار این متغیر یکی از مقادیر کلید کلاس
         * ir.torravel.prestashop.Modules.Blocklayered.FilterLiteTypes
         * است
         */
        public String type_lite = null, name = null;
        /**
         * unit, slider, min and max are kept as strings, so any numeric use must parse them first.
         */
        public String unit = null, slider = null, is_color_group = null, min = null, max = null;
        /**
         * مقدار این متغیر یکی از مقادیر کلید کلاس
         * ir.torravel.prestashop.Modules.Blocklayered.FilterTypes
         * است
         */
        public int filter_type = FilterTypes.CHECKBOX;
        public int id_key = 0;
        public float step = 1;
        /**
         * panel and adapter are typed Object, so callers must cast them back to whatever type they
         * stored.
         */
        public Object panel = null;
        public Object adapter = null;

        /**
         * FilterValue is an inner class with a package-private constructor, so code outside this
         * package creates values through this method. Each new value is also tied to this filter's
         * enclosing Blocklayered instance.
         */
        public FilterValue newFilterValue() {
            return new FilterValue();
        }
    }

    public class FilterBlock{
        public ArrayList<Filter> filters = null;
        public int hide_0_values = 0;
        public int show_qties = 0;
    }

    /**
     * هر کدام از مقادیر داخل فیلترها
     */
    public class FilterValue{
        public String name = null, color = null, pattern = null;
        public String checked = null, no_filters = null;
        public int nbr = 0, value = 0, position = 0;

        FilterValue() {}
    }

    /**
     * Codes for Filter.filter_type; CHECKBOX, which is 0, is the default a new Filter gets.
     */
    public static class FilterTypes {
        public static final int CHECKBOX = 0;
        public static final int RADIO = 1;
        public static final int SELECT = 2;
    }

    public static class FilterLiteTypes {
        public static final String ID_ATTRIBUTE_GROUP = "id_attribute_group";
        public static final String CATEGORY = "category";
        public static final String CONDITION = "condition";
        public static final String MANUFACTURER = "manufacturer";
        public static final String QUANTITY = "quantity";
        public static final String ID_FEATURE = "id_feature";
    }

    public static class SliderFilterTypes{
        public static final int SLIDER = 0;
        public static final int INPUT_AREAS = 1;
        public static final int LIST_OF_VALUES = 2;
    }
}
