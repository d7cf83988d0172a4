// Part of the stand-in for the shop's web service (stubs/webservice): shop info and home page, the
// catalogue (categories, product lists with filters, sorting and paging, search), the product page,
// and the price rules (combination impacts, specific prices, quantity discounts, tax).
package shopstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static shopstub.Util.list;
import static shopstub.Util.map;

final class Catalog {
    private Catalog() {}

    /** Image type name -> edge in pixels (square images). */
    static final Map<String, Integer> IMAGE_SIZES = new LinkedHashMap<>();
    static {
        IMAGE_SIZES.put("home_default", 250);
        IMAGE_SIZES.put("large_default", 400);
        IMAGE_SIZES.put("thickbox_default", 600);
        IMAGE_SIZES.put("cart_default", 125);
        IMAGE_SIZES.put("small_default", 98);
        IMAGE_SIZES.put("medium_default", 200);
    }

    static void register(ShopStub stub) {
        stub.actions.put("get_shop_info", r -> shopInfo(r, true));
        stub.actions.put("get_home_page", r -> shopInfo(r, false));
        stub.actions.put("get_version_info", Catalog::versionInfo);
        stub.actions.put("get_categories", Catalog::categories);
        stub.actions.put("get_products_by_category", r -> productList(r, "category"));
        stub.actions.put("get_products_by_manufacturer", r -> productList(r, "manufacturer"));
        stub.actions.put("get_new_products", r -> productList(r, "new"));
        stub.actions.put("get_best_sales_products", r -> productList(r, "best"));
        stub.actions.put("get_special_products", r -> productList(r, "special"));
        stub.actions.put("get_products_by_tag", r -> productList(r, "tag"));
        stub.actions.put("search", r -> productList(r, "search"));
        stub.actions.put("get_product_by_id", Catalog::productPage);
    }

    // ================================================================ shop info and home page

    static Map<String, Object> shopInfo(ShopStub.Req r, boolean full) {
        Store s = r.s;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("localization", localization(r));
        d.put("configuration", configuration(r));
        d.put("choose_locale", null);
        d.put("version_info", null);
        d.put("welcome", null);
        d.put("force_login", 0);
        if (full) {
            String route = s.startupRoute;
            // choose_locale only on a first use, as the app sends is_first_use=1 until a language is chosen
            if ("choose_locale".equals(route) && r.yes("is_first_use")) d.put("choose_locale", chooseLocale(r));
            if (newerVersion(r) != null) d.put("version_info", newerVersion(r));
            if ("welcome".equals(route)) d.put("welcome", r.seedJson(s.seed.startup.welcome));
            if ("force_login".equals(route) && !r.logged()) d.put("force_login", 1);
        }
        JsonArray menus = r.seedJson(s.seed.menus).getAsJsonArray();
        // the log-out entry is for a logged-in customer only
        if (!r.logged()) menus.asList().removeIf(m -> new JsonPrimitive("logout").equals(m.getAsJsonObject().get("predefined_key")));
        d.put("menus", menus);
        d.put("layouts", homeLayouts(r));
        d.put("show_fabs", s.seed.show_fabs);
        d.put("fabs", r.seedJson(s.seed.fabs));
        d.put("ribbon", r.seedJson(s.seed.ribbon));
        return d;
    }

    static Map<String, Object> localization(ShopStub.Req r) {
        List<Object> langs = new ArrayList<>();
        for (Store.Language l : r.s.seed.languages) langs.add(map("id_lang", l.id_lang, "iso_code", l.iso_code, "name", l.name));
        List<Object> curs = new ArrayList<>();
        for (Store.Currency c : r.s.seed.currencies) curs.add(map("id_currency", c.id_currency, "iso_code", c.iso_code, "name", c.name, "sign", c.sign));
        return map("is_rtl", r.lang.is_rtl, "languages", langs, "currencies", curs, "translations", r.translations());
    }

    static JsonElement configuration(ShopStub.Req r) {
        return r.seedJson(r.s.seed.configuration);
    }

    static Map<String, Object> chooseLocale(ShopStub.Req r) {
        List<Object> langs = new ArrayList<>();
        for (Store.Language l : r.s.seed.languages) langs.add(map("id_lang", l.id_lang, "iso_code", l.iso_code, "name", l.name));
        JsonObject t = r.s.seed.startup.choose_locale;
        return map("title", t == null ? r.t("Choose your language") : r.seedJson(t.get("title")).getAsString(), "languages", langs);
    }

    /** version_info when the app's version_name is older than the shop's latest version, else null. */
    static Map<String, Object> newerVersion(ShopStub.Req r) {
        String have = r.str("version_name");
        if (have == null || compareVersions(have, r.s.latestVersion) >= 0) return null;
        JsonObject t = r.s.seed.startup.version_info;
        JsonObject v = t == null ? new JsonObject() : r.seedJson(t).getAsJsonObject();
        return map("message", v.has("message") ? v.get("message").getAsString() : "A new version is available.",
                "link", v.has("link") ? v.get("link").getAsString() : null, "force", r.s.forcedUpdate);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Util.toInt(x[i], 0) : 0, q = i < y.length ? Util.toInt(y[i], 0) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    static Map<String, Object> versionInfo(ShopStub.Req r) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("localization", localization(r));
        d.put("configuration", configuration(r));
        d.put("version_info", newerVersion(r));
        return d;
    }

    /** The data file's home blocks with product, category and manufacturer references filled in. */
    static JsonArray homeLayouts(ShopStub.Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : r.s.seed.home_layouts) {
            JsonObject o = r.seedJson(e).getAsJsonObject();
            if (o.has("product_ids") || o.has("product_source")) {
                List<Store.Product> ps = new ArrayList<>();
                if (o.has("product_ids")) for (JsonElement id : o.getAsJsonArray("product_ids")) {
                    Store.Product p = r.s.product(id.getAsInt());
                    if (p != null) ps.add(p);
                }
                if (o.has("product_source")) {
                    String src = o.get("product_source").getAsString();
                    ps = select(r, "news".equals(src) ? "new" : "specials".equals(src) ? "special" : "best_sellers".equals(src) ? "best" : src, null);
                    if (ps.size() > 8) ps = ps.subList(0, 8);
                }
                o.remove("product_ids");
                o.remove("product_source");
                o.add("products", ShopStub.GSON.toJsonTree(items(r, ps)));
            }
            if (o.has("category_ids")) {
                List<Object> cats = new ArrayList<>();
                JsonArray ids = o.getAsJsonArray("category_ids");
                if (ids.isEmpty()) for (Store.Category c : topCategories(r.s)) cats.add(categoryObject(r, c, false));
                for (JsonElement id : ids) {
                    Store.Category c = r.s.category(id.getAsInt());
                    if (c != null) cats.add(categoryObject(r, c, false));
                }
                o.remove("category_ids");
                o.add("categories", ShopStub.GSON.toJsonTree(cats));
            }
            if (o.has("manufacturer_ids")) {
                List<Object> ms = new ArrayList<>();
                for (JsonElement id : o.getAsJsonArray("manufacturer_ids")) {
                    Store.Manufacturer m = r.s.manufacturer(id.getAsInt());
                    if (m != null) ms.add(manufacturerObject(r, m));
                }
                o.remove("manufacturer_ids");
                o.add("manufacturers", ShopStub.GSON.toJsonTree(ms));
            }
            out.add(o);
        }
        return out;
    }

    // ================================================================ categories

    static List<Store.Category> topCategories(Store s) {
        List<Store.Category> out = new ArrayList<>();
        for (Store.Category c : s.children(2)) out.add(c);
        return out;
    }

    static Map<String, Object> categoryObject(ShopStub.Req r, Store.Category c, boolean withChildren) {
        List<Object> kids = null;
        if (withChildren) {
            kids = new ArrayList<>();
            for (Store.Category k : r.s.children(c.id_category)) kids.add(categoryObject(r, k, true));
        }
        return map("id_category", c.id_category, "name", r.l(c.name),
                "image", r.url("/img/c/" + c.id_category + "-300x200.png"), "categories", kids);
    }

    static Map<String, Object> manufacturerObject(ShopStub.Req r, Store.Manufacturer m) {
        return map("id_manufacturer", m.id_manufacturer, "name", m.name, "image", r.url("/img/m/" + m.id_manufacturer + "-200x100.png"));
    }

    static Map<String, Object> categories(ShopStub.Req r) {
        List<Object> cats = new ArrayList<>();
        for (Store.Category c : topCategories(r.s)) cats.add(categoryObject(r, c, true));
        return map("categories", cats, "layout", r.seedJson(r.s.seed.categories_layout));
    }

    static List<Object> path(ShopStub.Req r, int idCategory) {
        List<Object> out = new ArrayList<>();
        Store.Category c = r.s.category(idCategory);
        while (c != null && c.id_parent != 0) {
            out.add(0, map("id_category", c.id_category, "name", r.l(c.name), "image", r.url("/img/c/" + c.id_category + "-300x200.png"), "categories", null));
            c = r.s.category(c.id_parent);
        }
        return out;
    }

    // ================================================================ prices

    static boolean activeNow(Store s, String from, String to) {
        LocalDateTime now = Util.clock(s);
        LocalDateTime f = Util.parse(from), t = Util.parse(to);
        return (f == null || !f.isAfter(now)) && (t == null || t.isAfter(now));
    }

    /** The specific price that applies (most specific, then the highest starting quantity), or null. */
    static Store.SpecificPrice specificPrice(Store s, Store.Product p, int ipa, int qty, int idCustomer) {
        Store.SpecificPrice best = null;
        int bestScore = -1;
        for (Store.SpecificPrice sp : s.seed.specific_prices) {
            if (sp.id_product != p.id_product) continue;
            if (sp.id_product_attribute != 0 && sp.id_product_attribute != ipa) continue;
            if (sp.id_customer != 0 && sp.id_customer != idCustomer) continue;
            if (sp.from_quantity > Math.max(1, qty)) continue;
            if (!activeNow(s, sp.from, sp.to)) continue;
            int score = (sp.id_customer != 0 ? 4000 : 0) + (sp.id_product_attribute != 0 ? 2000 : 0) + sp.from_quantity;
            if (score > bestScore) { best = sp; bestScore = score; }
        }
        return best;
    }

    static double taxFactor(Store.Product p) { return 1 + p.tax_rate / 100.0; }

    /** Price of one unit, tax included, before any specific price. */
    static double basePrice(Store.Product p, int ipa) {
        Store.Combination c = Store.combination(p, ipa);
        return Util.round2((p.price + (c == null ? 0 : c.price)) * taxFactor(p));
    }

    /** Price of one unit, tax included, for that quantity and customer. */
    static double unitPrice(Store s, Store.Product p, int ipa, int qty, int idCustomer) {
        double base = basePrice(p, ipa);
        Store.SpecificPrice sp = specificPrice(s, p, ipa, qty, idCustomer);
        if (sp == null) return base;
        Store.Combination c = Store.combination(p, ipa);
        double price = sp.price >= 0 ? (sp.price + (c == null ? 0 : c.price)) * taxFactor(p) : base;
        if ("percentage".equals(sp.reduction_type)) price = price * (1 - sp.reduction);
        else price = price - sp.reduction;
        return Util.round2(Math.max(0, price));
    }

    static double unitPriceTaxExcl(Store s, Store.Product p, int ipa, int qty, int idCustomer) {
        return Util.round2(unitPrice(s, p, ipa, qty, idCustomer) / taxFactor(p));
    }

    static String reductionDisplay(ShopStub.Req r, Store.SpecificPrice sp) {
        if (sp == null || sp.reduction <= 0) return null;
        if ("percentage".equals(sp.reduction_type)) return "-" + Math.round(sp.reduction * 100) + "%";
        return "-" + r.money(sp.reduction);
    }

    static int cid(ShopStub.Req r) { return r.customer == null ? 0 : r.customer.id_customer; }

    // ================================================================ stock and images

    static int stock(Store.Product p, int ipa) {
        if (p.combinations.isEmpty()) return p.quantity;
        if (ipa == 0) return p.combinations.stream().mapToInt(c -> c.quantity).sum();
        Store.Combination c = Store.combination(p, ipa);
        return c == null ? 0 : c.quantity;
    }

    static boolean isNew(Store s, Store.Product p) {
        LocalDateTime d = Util.parse(p.date_add);
        return d != null && d.isAfter(Util.clock(s).minusDays(s.seed.shop.new_product_days));
    }

    static Map<String, Object> image(ShopStub.Req r, int idImage, String type) {
        int size = IMAGE_SIZES.getOrDefault(type, 200);
        return map("id_image", idImage, "url", r.url("/img/p/" + idImage + "-" + size + "x" + size + ".png"), "width", size, "height", size);
    }

    /** {type name: Image} for one product image, every type the configuration names. */
    static Map<String, Object> imageTypes(ShopStub.Req r, int idImage) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String type : IMAGE_SIZES.keySet()) m.put(type, image(r, idImage, type));
        return m;
    }

    static int coverImage(Store.Product p, int ipa) {
        Store.Combination c = Store.combination(p, ipa);
        if (c != null && !c.images.isEmpty()) return c.images.get(0);
        for (Store.Image i : p.images) if (i.cover == 1) return i.id_image;
        return p.images.isEmpty() ? 0 : p.images.get(0).id_image;
    }

    static Map<String, Object> cover(ShopStub.Req r, Store.Product p, int ipa) {
        int id = coverImage(p, ipa);
        return id == 0 ? new LinkedHashMap<>() : imageTypes(r, id);
    }

    /** {text, status} as the app shows availability: in | oos | out | other. */
    static String[] availability(ShopStub.Req r, Store.Product p, int qty) {
        if (p.available_for_order == 0) return new String[]{r.t("This product is not available for order."), "other"};
        if (qty > 0) return new String[]{r.l(p.available_now), "in"};
        if (p.out_of_stock == 1) return new String[]{r.l(p.available_later), "oos"};
        return new String[]{r.t("This product is no longer in stock."), "out"};
    }

    static String name(ShopStub.Req r, Store.Product p) { return r.l(p.name); }

    /** "Size - S, Color - White" */
    static String designation(ShopStub.Req r, Store.Combination c) {
        List<String> parts = new ArrayList<>();
        for (int id : c.attributes) {
            Store.AttributeGroup g = r.s.groupOf(id);
            Store.Attribute a = r.s.attribute(id);
            if (g != null && a != null) parts.add(r.l(g.public_name) + " - " + r.l(a.name));
        }
        return String.join(", ", parts);
    }

    // ================================================================ product cards

    static List<Object> items(ShopStub.Req r, List<Store.Product> ps) {
        List<Object> out = new ArrayList<>();
        for (Store.Product p : ps) out.add(item(r, p, -1));
        return out;
    }

    /** A ProductItem (card) for the product; ipa -1 = its default combination. */
    static Map<String, Object> item(ShopStub.Req r, Store.Product p, int ipa) {
        Store s = r.s;
        Store.Combination def = ipa >= 0 ? Store.combination(p, ipa) : Store.defaultCombination(p);
        int id_ipa = def == null ? 0 : def.id_product_attribute;
        int minQty = def != null ? Math.max(def.minimal_quantity, 1) : Math.max(p.minimal_quantity, 1);
        Store.SpecificPrice sp = specificPrice(s, p, id_ipa, 1, cid(r));
        double price = unitPrice(s, p, id_ipa, 1, cid(r));
        double base = basePrice(p, id_ipa);
        int qty = stock(p, Math.max(ipa, 0));
        String[] av = availability(r, p, qty);
        boolean reduced = sp != null && price < base;
        boolean needsCustomization = p.customization_fields.stream().anyMatch(f -> f.required == 1);
        String button, label;
        boolean catalog = s.seed.configuration.has("catalog_mode") && s.seed.configuration.get("catalog_mode").getAsInt() == 1;
        if (needsCustomization) { button = "customize"; label = r.t("Customize"); }
        else if (!p.combinations.isEmpty() || "out".equals(av[1]) || "other".equals(av[1]) || catalog) { button = "more"; label = r.t("More"); }
        else { button = "add_to_cart"; label = r.t("Add to cart"); }

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id_product", p.id_product);
        m.put("id_product_attribute", id_ipa);
        m.put("name", name(r, p));
        m.put("availability_display", av[0]);
        m.put("availability_status", av[1]);
        m.put("button", button);
        m.put("button_label", label);
        m.put("can_display_price", p.show_price);
        List<Object> colors = new ArrayList<>();
        Set<Integer> seen = new LinkedHashSet<>();
        for (Store.Combination c : p.combinations) for (int a : c.attributes) {
            Store.AttributeGroup g = s.groupOf(a);
            if (g != null && "color".equals(g.group_type) && seen.add(a)) colors.add(map("color", s.attribute(a).color, "pattern", null));
        }
        m.put("colors", colors);
        m.put("colors_info", colors.isEmpty() ? null : r.tf("%d colors", colors.size()));
        m.put("cover", cover(r, p, id_ipa));
        m.put("is_new", isNew(s, p) ? 1 : 0);
        m.put("new_label", r.t("New"));
        m.put("on_sale", p.on_sale);
        m.put("on_sale_label", r.t("On sale!"));
        m.put("online_only", p.online_only);
        m.put("online_only_label", r.t("Online only"));
        m.put("reduced_price_label", reduced && p.on_sale == 0 ? r.t("Reduced price") : null);
        m.put("reduction_display", reduced ? reductionDisplay(r, sp) : null);
        m.put("pack_info", null);
        m.put("price_display", r.money(price));
        m.put("old_price_display", reduced ? r.money(base) : null);
        m.put("minimal_quantity", minQty);
        m.put("maximum_quantity", p.out_of_stock == 1 ? 0 : Math.max(stock(p, id_ipa), 0));
        m.put("quantity_box_value", minQty);
        m.put("specific_price", sp != null && !Util.blank(sp.to) ? map("from", sp.from, "to", sp.to) : null);
        return m;
    }

    // ================================================================ product lists

    /** The products of one list, in the list's own ("position") order, before filters. */
    static List<Store.Product> select(ShopStub.Req r, String kind, String arg) {
        Store s = r.s;
        List<Store.Product> out = new ArrayList<>();
        for (Store.Product p : s.seed.products) {
            if (p.active != 1) continue;
            boolean wallet = p.categories.contains(s.seed.wallet_category) && s.seed.wallet_category > 0;
            switch (kind) {
                case "category": if (p.categories.contains(Util.toInt(arg, -1))) out.add(p); break;
                case "manufacturer": if (p.id_manufacturer == Util.toInt(arg, -1)) out.add(p); break;
                case "new": if (isNew(s, p) && !wallet) out.add(p); break;
                case "best": if (p.sales > 0 && !wallet) out.add(p); break;
                case "special": {
                    int ipa = Store.defaultCombination(p) == null ? 0 : Store.defaultCombination(p).id_product_attribute;
                    if (!wallet && unitPrice(s, p, ipa, 1, cid(r)) < basePrice(p, ipa)) out.add(p);
                    break;
                }
                case "tag": if (arg != null && p.tags.stream().anyMatch(t -> t.equalsIgnoreCase(arg.trim()))) out.add(p); break;
                case "search": if (!wallet && searchScore(r, p, arg) > 0) out.add(p); break;
                default: break;
            }
        }
        Comparator<Store.Product> natural = Comparator.comparingInt(p -> p.position);
        switch (kind) {
            case "new": natural = Comparator.comparing((Store.Product p) -> p.date_add).reversed(); break;
            case "best": natural = Comparator.comparingInt((Store.Product p) -> p.sales).reversed(); break;
            case "search": natural = Comparator.comparingInt((Store.Product p) -> searchScore(r, p, arg)).reversed()
                    .thenComparingInt(p -> p.position); break;
            default: break;
        }
        out.sort(natural);
        return out;
    }

    static int searchScore(ShopStub.Req r, Store.Product p, String q) {
        if (Util.blank(q)) return 0;
        int score = 0;
        for (String word : q.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (word.length() < 2) continue;
            int w = 0;
            for (String text : p.name.v.values()) if (text.toLowerCase(Locale.ROOT).contains(word)) w = Math.max(w, 10);
            if (p.reference != null && p.reference.toLowerCase(Locale.ROOT).contains(word)) w = Math.max(w, 8);
            for (String t : p.tags) if (t.toLowerCase(Locale.ROOT).contains(word)) w = Math.max(w, 5);
            Store.Manufacturer m = r.s.manufacturer(p.id_manufacturer);
            if (m != null && m.name.toLowerCase(Locale.ROOT).contains(word)) w = Math.max(w, 4);
            for (Store.L l : new Store.L[]{p.description_short, p.description}) if (l != null)
                for (String text : l.v.values()) if (text.toLowerCase(Locale.ROOT).contains(word)) w = Math.max(w, 1);
            if (w == 0) return 0; // every word must match
            score += w;
        }
        return score;
    }

    static void sort(ShopStub.Req r, List<Store.Product> ps, String order) {
        if (order == null) return;
        Comparator<Store.Product> c = null;
        switch (order) {
            case "price:asc": c = Comparator.comparingDouble(p -> cardPrice(r, p)); break;
            case "price:desc": c = Comparator.comparingDouble((Store.Product p) -> cardPrice(r, p)).reversed(); break;
            case "name:asc": c = Comparator.comparing((Store.Product p) -> name(r, p).toLowerCase(Locale.ROOT)); break;
            case "name:desc": c = Comparator.comparing((Store.Product p) -> name(r, p).toLowerCase(Locale.ROOT)).reversed(); break;
            case "date_add:desc": c = Comparator.comparing((Store.Product p) -> p.date_add).reversed(); break;
            case "date_add:asc": c = Comparator.comparing((Store.Product p) -> p.date_add); break;
            default: break; // position:asc = the list's own order
        }
        if (c != null) ps.sort(c.thenComparingInt(p -> p.id_product));
    }

    static double cardPrice(ShopStub.Req r, Store.Product p) {
        Store.Combination d = Store.defaultCombination(p);
        return unitPrice(r.s, p, d == null ? 0 : d.id_product_attribute, 1, cid(r));
    }

    static Map<String, Object> productList(ShopStub.Req r, String kind) {
        Store s = r.s;
        String arg = null, name = null, description = null;
        switch (kind) {
            case "category": {
                Store.Category c = s.category(r.i("id_category"));
                if (c == null) return r.fail(r.t("This category does not exist."));
                arg = String.valueOf(c.id_category);
                name = r.l(c.name);
                description = r.l(c.description);
                break;
            }
            case "manufacturer": {
                Store.Manufacturer m = s.manufacturer(r.i("id_manufacturer"));
                if (m == null) return r.fail(r.t("This brand does not exist."));
                arg = String.valueOf(m.id_manufacturer);
                name = m.name;
                description = r.l(m.description);
                break;
            }
            case "new": name = r.t("New products"); break;
            case "best": name = r.t("Top sellers"); break;
            case "special": name = r.t("Price drop"); break;
            case "tag": arg = r.str("tag"); name = arg; break;
            case "search": {
                arg = r.str("search_query");
                if (arg == null) arg = r.str("s");
                name = r.t("Search") + ": " + (arg == null ? "" : arg);
                break;
            }
            default: break;
        }
        List<Store.Product> base = select(r, kind, arg);
        Map<String, Set<Integer>> chosen = "category".equals(kind) ? parseFilters(r.raw("selected_filters")) : new LinkedHashMap<>();
        List<Store.Product> matched = new ArrayList<>();
        for (Store.Product p : base) if (matches(r, p, chosen, null)) matched.add(p);
        sort(r, matched, r.str("order"));

        int perPage = Math.max(1, s.seed.shop.products_per_page);
        int page = Math.max(1, r.i("p"));
        int from = (page - 1) * perPage;
        List<Store.Product> pageItems = from >= matched.size() ? new ArrayList<>() : matched.subList(from, Math.min(matched.size(), from + perPage));

        JsonObject layout = r.seedJson(s.seed.list_layout).getAsJsonObject();
        if ("special".equals(kind)) layout.addProperty("product_slider_type", "special_offer");
        layout.add("products", ShopStub.GSON.toJsonTree(items(r, pageItems)));

        Map<String, Object> d = new LinkedHashMap<>();
        d.put("name", name);
        d.put("description", description);
        d.put("total", matched.size());
        d.put("no_sort", 0);
        d.put("message", matched.isEmpty()
                ? ("search".equals(kind) ? r.tf("No results were found for your search \"%s\"", arg == null ? "" : arg) : r.t("There are no products in this list."))
                : matched.size() == 1 ? r.t("There is 1 product.") : r.tf("There are %d products.", matched.size()));
        d.put("layout", layout);
        if ("category".equals(kind)) {
            d.put("filter_block", filterBlock(r, base, chosen, Util.toInt(arg, 0)));
            d.put("subcategories", subcategories(r, Util.toInt(arg, 0)));
        } else {
            d.put("filter_block", map("filters", new ArrayList<>(), "hide_0_values", 0, "show_qties", 0));
            d.put("subcategories", null);
        }
        return d;
    }

    static Map<String, Object> subcategories(ShopStub.Req r, int idCategory) {
        JsonObject t = r.s.seed.subcategories_layout;
        List<Object> cats = new ArrayList<>();
        for (Store.Category c : r.s.children(idCategory)) cats.add(categoryObject(r, c, true));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", r.t("Subcategories"));
        m.put("type", t.get("type").getAsInt());
        m.put("padding", t.get("padding").getAsInt());
        m.put("items_in_mobile", t.get("items_in_mobile").getAsInt());
        m.put("items_in_phablet", t.get("items_in_phablet").getAsInt());
        m.put("items_in_tablet", t.get("items_in_tablet").getAsInt());
        m.put("categories", cats);
        return m;
    }

    // ---------------------------------------------------------------- layered navigation (filters)

    static final String[] CONDITIONS = {"new", "used", "refurbished"};

    /**
     * selected_filters as CategoryFiltersActivity hands it back. Accepted forms (keys are
     * "<type_lite>_<id_key>", e.g. "id_attribute_group_2", or "manufacturer", "quantity", "condition",
     * "category"):
     *   {"id_attribute_group_2": [8, 11], "manufacturer": [1]}
     *   {"id_attribute_group": {"2": [8]}}   or a list of {"type_lite":..,"id_key":..,"values":[..]}
     *   ["layered_id_attribute_group_8_2", "layered_manufacturer_1"]  (PrestaShop's names) or the same joined by '-' / ','
     */
    /** Chosen filter values by "<type_lite>[_<id_key>]", and chosen ranges ("price": {min, max}). */
    static final class Sel extends LinkedHashMap<String, Set<Integer>> {
        final Map<String, double[]> ranges = new LinkedHashMap<>();
    }

    static Map<String, Set<Integer>> parseFilters(String raw) {
        Sel out = new Sel();
        if (Util.blank(raw)) return out;
        raw = raw.trim();
        if (raw.startsWith("{") || raw.startsWith("[")) {
            try { collect(JsonParser.parseString(raw), null, out); } catch (RuntimeException e) { /* not JSON */ }
        } else for (String part : raw.split("[-,;&|]")) layered(part.trim(), out);
        out.values().removeIf(Set::isEmpty);
        return out;
    }

    private static void collect(JsonElement e, String key, Map<String, Set<Integer>> out) {
        if (e == null || e.isJsonNull()) return;
        if (e.isJsonPrimitive()) {
            String v = e.getAsString();
            if (key == null) { layered(v, out); return; }
            if (v.equals("true") || v.equals("1") && key.matches(".*_\\d+_\\d+")) { layered("layered_" + key, out); return; }
            int n = conditionOrInt(v);
            if (n != Integer.MIN_VALUE) out.computeIfAbsent(normalize(key), k -> new LinkedHashSet<>()).add(n);
            return;
        }
        if (e.isJsonArray()) { for (JsonElement x : e.getAsJsonArray()) collect(x, key, out); return; }
        JsonObject o = e.getAsJsonObject();
        if (o.has("type_lite")) {
            String k = o.get("type_lite").getAsString() + (o.has("id_key") ? "_" + o.get("id_key").getAsString() : "");
            if ((o.has("min") || o.has("max")) && out instanceof Sel) {
                double min = o.has("min") && !o.get("min").isJsonNull() ? Util.toDouble(o.get("min").getAsString(), -1e18) : -1e18;
                double max = o.has("max") && !o.get("max").isJsonNull() ? Util.toDouble(o.get("max").getAsString(), 1e18) : 1e18;
                ((Sel) out).ranges.put(normalize(k), new double[]{min, max});
                return;
            }
            JsonElement vals = o.has("values") ? o.get("values") : o.get("value");
            if (vals != null && vals.isJsonObject()) {
                // the FilterBlock's own values map with "checked" marks
                for (Map.Entry<String, JsonElement> x : vals.getAsJsonObject().entrySet()) {
                    JsonElement chk = x.getValue().isJsonObject() ? x.getValue().getAsJsonObject().get("checked") : x.getValue();
                    if (chk != null && !chk.isJsonNull() && (chk.getAsString().equals("1") || chk.getAsString().equalsIgnoreCase("true")))
                        collect(x.getValue().isJsonObject() && x.getValue().getAsJsonObject().has("value")
                                ? x.getValue().getAsJsonObject().get("value") : new com.google.gson.JsonPrimitive(x.getKey()), k, out);
                }
            } else collect(vals, k, out);
            return;
        }
        for (Map.Entry<String, JsonElement> x : o.entrySet()) {
            String k = key == null ? x.getKey() : key + "_" + x.getKey();
            collect(x.getValue(), k, out);
        }
    }

    private static int conditionOrInt(String v) {
        for (int i = 0; i < CONDITIONS.length; i++) if (CONDITIONS[i].equalsIgnoreCase(v)) return i;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException ex) { return Integer.MIN_VALUE; }
    }

    /** layered_<type_lite>_<value>[_<id_key>] */
    private static void layered(String s, Map<String, Set<Integer>> out) {
        if (Util.blank(s)) return;
        String x = s.startsWith("layered_") ? s.substring(8) : s;
        for (String type : new String[]{"id_attribute_group", "id_feature", "manufacturer", "quantity", "condition", "category"}) {
            if (!x.startsWith(type + "_")) continue;
            String[] rest = x.substring(type.length() + 1).split("_");
            int value = conditionOrInt(rest[0]);
            if (value == Integer.MIN_VALUE) return;
            String k = type.startsWith("id_") && rest.length > 1 ? type + "_" + rest[1] : type;
            out.computeIfAbsent(normalize(k), kk -> new LinkedHashSet<>()).add(value);
            return;
        }
    }

    /** "manufacturer_0" -> "manufacturer"; "id_attribute_group_2" stays. */
    private static String normalize(String key) {
        for (String t : new String[]{"manufacturer", "quantity", "condition", "category", "price"})
            if (key.equals(t) || key.startsWith(t + "_")) return t;
        return key;
    }

    /** Does the product pass every chosen filter (leaving out one filter key, for its counts)? */
    static boolean matches(ShopStub.Req r, Store.Product p, Map<String, Set<Integer>> chosen, String except) {
        if (chosen instanceof Sel && !"price".equals(except)) {
            double[] range = ((Sel) chosen).ranges.get("price");
            if (range != null) {
                double shown = Util.round(cardPrice(r, p) * r.cur.conversion_rate, r.cur.decimals);
                if (shown < range[0] || shown > range[1]) return false;
            }
        }
        for (Map.Entry<String, Set<Integer>> f : chosen.entrySet()) {
            String k = f.getKey();
            if (k.equals(except)) continue;
            Set<Integer> vals = f.getValue();
            boolean ok;
            if (k.startsWith("id_attribute_group")) {
                ok = false;
                for (Store.Combination c : p.combinations) for (int a : c.attributes) if (vals.contains(a)) ok = true;
            } else if (k.equals("manufacturer")) ok = vals.contains(p.id_manufacturer);
            else if (k.equals("quantity")) ok = vals.contains(stock(p, 0) > 0 ? 1 : 0);
            else if (k.equals("condition")) ok = vals.contains(conditionIndex(p));
            else if (k.equals("category")) {
                ok = false;
                for (int v : vals) for (int idc : r.s.subtree(v)) if (p.categories.contains(idc)) ok = true;
            } else ok = true;
            if (!ok) return false;
        }
        return true;
    }

    static int conditionIndex(Store.Product p) {
        for (int i = 0; i < CONDITIONS.length; i++) if (CONDITIONS[i].equals(p.condition)) return i;
        return 0;
    }

    static Map<String, Object> filterBlock(ShopStub.Req r, List<Store.Product> base, Map<String, Set<Integer>> chosen, int idCategory) {
        Store s = r.s;
        List<Object> filters = new ArrayList<>();
        // subcategories
        List<Store.Category> kids = s.children(idCategory);
        if (!kids.isEmpty()) {
            Map<Integer, String> names = new LinkedHashMap<>();
            for (Store.Category c : kids) names.put(c.id_category, r.l(c.name));
            filters.add(filter(r, base, chosen, "category", 0, r.t("Categories"), names, null));
        }
        // attribute groups used by the products
        for (Store.AttributeGroup g : s.seed.attribute_groups) {
            Map<Integer, String> names = new LinkedHashMap<>();
            Map<Integer, String> colors = new HashMap<>();
            for (Store.Attribute a : g.attributes) {
                boolean used = false;
                for (Store.Product p : base) for (Store.Combination c : p.combinations) if (c.attributes.contains(a.id_attribute)) used = true;
                if (used) { names.put(a.id_attribute, r.l(a.name)); colors.put(a.id_attribute, a.color); }
            }
            if (!names.isEmpty())
                filters.add(filter(r, base, chosen, "id_attribute_group", g.id_attribute_group, r.l(g.public_name), names, "color".equals(g.group_type) ? colors : null));
        }
        // brands
        Map<Integer, String> brands = new LinkedHashMap<>();
        for (Store.Product p : base) { Store.Manufacturer m = s.manufacturer(p.id_manufacturer); if (m != null) brands.put(m.id_manufacturer, m.name); }
        if (!brands.isEmpty()) filters.add(filter(r, base, chosen, "manufacturer", 0, r.t("Brand"), brands, null));
        // availability
        Map<Integer, String> avail = new LinkedHashMap<>();
        avail.put(1, r.t("In stock"));
        avail.put(0, r.t("Not available"));
        filters.add(filter(r, base, chosen, "quantity", 0, r.t("Availability"), avail, null));
        // condition
        Map<Integer, String> cond = new LinkedHashMap<>();
        cond.put(0, r.t("New"));
        cond.put(1, r.t("Used"));
        cond.put(2, r.t("Refurbished"));
        filters.add(filter(r, base, chosen, "condition", 0, r.t("Condition"), cond, null));
        // price: a range typed in two boxes (input areas), in the shown currency
        if (!base.isEmpty()) {
            double lo = Double.MAX_VALUE, hi = 0;
            for (Store.Product p : base) { double v = cardPrice(r, p) * r.cur.conversion_rate; lo = Math.min(lo, v); hi = Math.max(hi, v); }
            double[] range = chosen instanceof Sel ? ((Sel) chosen).ranges.get("price") : null;
            filters.add(map("name", r.t("Price"), "type_lite", "price", "filter_type", 1, "id_key", 0, "unit", r.cur.sign, "slider", "1",
                    "is_color_group", "0", "min", range != null && range[0] > -1e17 ? fmt(range[0]) : String.valueOf((long) Math.floor(lo)),
                    "max", range != null && range[1] < 1e17 ? fmt(range[1]) : String.valueOf((long) Math.ceil(hi)), "step", 1,
                    "values_order", new ArrayList<>(), "list_of_values", null, "values", new LinkedHashMap<>()));
        }
        return map("filters", filters, "hide_0_values", 1, "show_qties", 1);
    }

    static String fmt(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v); }

    private static Map<String, Object> filter(ShopStub.Req r, List<Store.Product> base, Map<String, Set<Integer>> chosen,
                                              String typeLite, int idKey, String name, Map<Integer, String> names, Map<Integer, String> colors) {
        String key = typeLite.startsWith("id_") ? typeLite + "_" + idKey : typeLite;
        Set<Integer> sel = chosen.getOrDefault(key, new HashSet<>());
        Map<String, Object> values = new LinkedHashMap<>();
        List<String> order = new ArrayList<>();
        int pos = 0;
        for (Map.Entry<Integer, String> v : names.entrySet()) {
            int nbr = 0;
            for (Store.Product p : base) {
                if (!matches(r, p, chosen, key)) continue;
                Sel one = new Sel();
                one.put(key, Set.of(v.getKey()));
                if (matches(r, p, one, null)) nbr++;
            }
            values.put(String.valueOf(v.getKey()), map("name", v.getValue(), "color", colors == null ? null : colors.get(v.getKey()),
                    "pattern", null, "checked", sel.contains(v.getKey()) ? "1" : "0", "no_filters", null,
                    "nbr", nbr, "value", v.getKey(), "position", pos++));
            order.add(String.valueOf(v.getKey()));
        }
        return map("name", name, "type_lite", typeLite, "filter_type", 0, "id_key", idKey, "unit", null, "slider", null,
                "is_color_group", colors != null ? "1" : "0", "min", null, "max", null, "step", 1,
                "values_order", order, "list_of_values", null, "values", values);
    }

    // ================================================================ product page

    static Map<String, Object> productPage(ShopStub.Req r) {
        Store s = r.s;
        Store.Product p = s.product(r.i("id_product"));
        if (p == null) return r.fail(r.t("This product does not exist."));
        Store.Combination sel = Store.combination(p, r.i("id_product_attribute"));
        if (sel == null) sel = Store.defaultCombination(p);
        int ipa = sel == null ? 0 : sel.id_product_attribute;
        int idc = cid(r);

        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id_product", p.id_product);
        d.put("id_product_attribute", ipa);
        d.put("name", name(r, p));
        d.put("link", r.url("/product/" + p.id_product));
        d.put("reference", sel != null && !Util.blank(sel.reference) ? sel.reference : p.reference);
        d.put("reference_label", r.t("Reference"));
        prices(r, p, ipa, d);
        d.put("available_date", sel != null && !Util.blank(sel.available_date) ? sel.available_date : p.available_date);
        boolean comingSoon = comingSoon(s, (String) d.get("available_date"));
        d.put("can_display_availability_date", comingSoon ? 1 : 0);
        d.put("availability_date_display", comingSoon ? Util.showDate((String) d.get("available_date"), false) : null);
        d.put("availability_date_label", r.t("Availability date:"));

        // sections at the bottom
        d.put("accessories", slider(r, r.t("You might also like"), accessories(s, p)));
        d.put("products_category", slider(r, r.t("Products in the same category"), sameCategory(s, p)));
        d.put("cross_selling", slider(r, r.t("Customers who bought this product also bought:"), crossSelling(s, p)));
        d.put("pack_items", null);
        d.put("videos", videos(r, p));
        d.put("ppb_sliders", new ArrayList<>());
        d.put("layouts", list("pack", "accessories", "path", "tags", "products_category", "cross_selling", "ppb_sliders", "videos"));

        d.put("add_to_cart_text", r.t("Add to cart"));
        d.put("album_type", 2);
        d.put("wish_type", p.combinations.isEmpty() ? 1 : 2);
        d.put("alert_type", 2);
        d.put("allow_oosp", p.out_of_stock);
        d.put("available_for_order", p.available_for_order);
        d.put("available_now", r.l(p.available_now));
        d.put("available_later", r.l(p.available_later));
        List<Object> atts = new ArrayList<>();
        for (Store.Attachment a : p.attachments)
            atts.add(map("name", r.l(a.name), "description", r.l(a.description), "url", r.url("/file/" + a.file_name),
                    "file_size_display", String.format(Locale.US, "%.1f KB", a.file_size / 1024.0), "target", 0));
        d.put("attachments", atts);
        d.put("attachments_text", r.t("Attachments"));

        // options
        List<Object> groups = new ArrayList<>();
        List<Object> details = new ArrayList<>();
        for (Store.AttributeGroup g : s.seed.attribute_groups) {
            List<Object> attrs = new ArrayList<>();
            for (Store.Attribute a : g.attributes) {
                boolean used = p.combinations.stream().anyMatch(c -> c.attributes.contains(a.id_attribute));
                if (!used) continue;
                boolean on = sel != null && sel.attributes.contains(a.id_attribute);
                attrs.add(map("id_attribute", a.id_attribute, "name", r.l(a.name), "color", a.color, "pattern", null, "default_on", on ? "1" : "0"));
            }
            if (attrs.isEmpty()) continue;
            groups.add(map("id_attribute_group", g.id_attribute_group, "public_name", r.l(g.public_name),
                    "attributes_count", String.valueOf(attrs.size()), "group_type", g.group_type, "attributes", attrs));
            for (Store.Combination c : p.combinations) for (int a : c.attributes)
                if (s.groupOf(a) == g) details.add(map("id_product_attribute", c.id_product_attribute, "id_attribute_group", g.id_attribute_group,
                        "id_attribute", a, "group_type", g.group_type));
        }
        d.put("attribute_groups", groups);
        d.put("combinations_detail", details);
        d.put("hide_attribute_groups", 0);
        List<Map<String, Object>> qd = quantityDiscounts(r, p);
        List<Object> combos = new ArrayList<>();
        Map<String, Object> comboImages = new LinkedHashMap<>();
        for (Store.Combination c : p.combinations) {
            Map<String, Object> cm = new LinkedHashMap<>();
            cm.put("id_product_attribute", c.id_product_attribute);
            cm.put("attribute_designation", designation(r, c));
            cm.put("loyalty", loyaltyText(r, unitPrice(s, p, c.id_product_attribute, 1, idc)));
            cm.put("minimal_quantity", Math.max(1, c.minimal_quantity));
            cm.put("quantity", c.quantity);
            cm.put("quantity_display", String.valueOf(c.quantity));
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < qd.size(); i++) {
                int spIpa = (int) qd.get(i).get("_ipa");
                if (spIpa == 0 || spIpa == c.id_product_attribute) idx.add(i);
            }
            cm.put("quantity_discounts", idx);
            cm.put("reference", c.reference);
            prices(r, p, c.id_product_attribute, cm);
            String date = !Util.blank(c.available_date) ? c.available_date : p.available_date;
            boolean soon = comingSoon(s, date);
            cm.put("available_date", date);
            cm.put("can_display_availability_date", soon ? 1 : 0);
            cm.put("availability_date_display", soon ? Util.showDate(date, false) : null);
            combos.add(cm);
            comboImages.put(String.valueOf(c.id_product_attribute), c.images.isEmpty() ? list(coverImage(p, 0)) : c.images);
        }
        d.put("combinations", combos);
        d.put("combination_images", comboImages);
        for (Map<String, Object> q : qd) q.remove("_ipa");
        d.put("quantity_discounts", qd);
        d.put("discounts_heading_text", r.t("Volume discounts"));
        d.put("discount_table_columns", list(r.t("Quantity"), r.t("Discount"), r.t("You save")));

        boolean catalog = s.seed.configuration.has("catalog_mode") && s.seed.configuration.get("catalog_mode").getAsInt() == 1;
        d.put("can_add_to_cart", p.available_for_order == 1 && p.show_price == 1 && !catalog ? 1 : 0);
        d.put("can_display_availability", 1);
        d.put("can_display_countdown", 1);
        d.put("can_display_last_quantities", 1);
        d.put("can_display_price", p.show_price);
        d.put("can_display_quantity", 1);
        List<Store.Review> reviews = Modules.visibleReviews(s, p.id_product, idc);
        d.put("can_display_rating", reviews.isEmpty() ? 0 : 1);
        d.put("can_display_reference", 1);
        d.put("can_share", 1);
        d.put("can_share_image", 1);
        d.put("can_share_image_fs", 1);
        d.put("condition_display", r.t(p.condition.substring(0, 1).toUpperCase(Locale.ROOT) + p.condition.substring(1)));
        d.put("condition_label", r.t("Condition:"));
        d.put("show_condition", 1);
        Map<String, Object> buttons = new LinkedHashMap<>();
        if (!p.attachments.isEmpty())
            buttons.put("1", map("text", r.l(p.attachments.get(0).name), "icon", "\ue805", "url", r.url("/file/" + p.attachments.get(0).file_name), "action", "url_app", "customer_centric", 0));
        buttons.put("2", map("text", r.t("Delivery and returns"), "icon", "\ue80f", "url", r.url("/file/delivery-and-returns"), "action", "url_browser", "customer_centric", 0));
        d.put("custom_buttons", buttons);
        List<Object> fields = new ArrayList<>();
        for (Store.CustomizationField f : p.customization_fields)
            fields.add(map("id_customization_field", f.id_customization_field, "name", r.l(f.name), "value", null, "url", null, "type", f.type, "required", f.required));
        d.put("customizable", p.customization_fields.isEmpty() ? 0 : p.customization_fields.stream().anyMatch(f -> f.required == 1) ? 2 : 1);
        d.put("customization_fields", fields);
        String shortText = strip(r.l(p.description_short));
        d.put("description_short", shortText);
        d.put("description_short_css", null);
        d.put("description_short_allow_html", 0);
        d.put("description", r.l(p.description));
        d.put("description_css", "body{font-family:sans-serif;color:#424242;}");
        d.put("description_allow_html", 1);
        String full = strip(r.l(p.description));
        d.put("description_preview", full.length() > 120 ? full.substring(0, 117) + "..." : full);
        d.put("show_description_immediately", 0);
        d.put("display_all_images", 0);
        int qty = stock(p, ipa);
        d.put("dmt_stock_state1", r.t("Ready to ship"));
        d.put("dmt_stock_checked1", qty > 0 ? 1 : 0);
        d.put("dmt_stock_state2", r.t("Pick up in store"));
        d.put("dmt_stock_checked2", qty > 0 ? 1 : 0);
        d.put("dmt_stock_color_checked", "#2E7D32");
        d.put("dmt_stock_color_unchecked", "#9E9E9E");
        d.put("dmt_stock_color_warning", "#BF360C");
        d.put("dmt_stock_warning", null);
        List<Object> feats = new ArrayList<>();
        for (Store.ProductFeature f : p.features) {
            Store.Feature ff = s.feature(f.id_feature);
            feats.add(map("name", ff == null ? "" : r.l(ff.name), "value", r.l(f.value), "value_type", f.value_type));
        }
        d.put("feature_groups", feats.isEmpty() ? new ArrayList<>() : list(map("name", r.t("Data sheet"), "features", feats)));
        d.put("features_text", r.t("Data sheet"));
        Map<String, Object> images = new LinkedHashMap<>();
        List<Integer> orders = new ArrayList<>();
        for (Store.Image i : p.images) { images.put(String.valueOf(i.id_image), imageTypes(r, i.id_image)); orders.add(i.id_image); }
        d.put("images", images);
        d.put("image_orders", orders);
        d.put("cover", cover(r, p, 0));
        d.put("is_new", isNew(s, p) ? 1 : 0);
        d.put("is_virtual", p.is_virtual);
        d.put("on_sale", p.on_sale);
        d.put("online_only", p.online_only);
        d.put("new_label", r.t("New"));
        d.put("on_sale_label", r.t("On sale!"));
        d.put("online_only_label", r.t("Online only"));
        Store.SpecificPrice sp = specificPrice(s, p, ipa, 1, idc);
        d.put("reduced_price_label", sp != null && p.on_sale == 0 ? r.t("Reduced price") : null);
        d.put("last_quantities", 3);
        d.put("last_quantities_label", r.t("Last items in stock"));
        d.put("loyalty", loyaltyText(r, unitPrice(s, p, ipa, 1, idc)));
        d.put("minimal_quantity", sel != null ? Math.max(1, sel.minimal_quantity) : Math.max(1, p.minimal_quantity));
        d.put("quantity", qty);
        d.put("quantity_display", String.valueOf(qty));
        d.put("quantity_available_label", r.t("In stock"));
        d.put("quantity_wanted_enabled", 1);
        d.put("pack_price_display", null);
        d.put("path", path(r, p.id_category_default));
        double avg = Modules.average(reviews);
        d.put("rating_average", (float) avg);
        d.put("rating_empty_color", "#E0E0E0");
        d.put("rating_fill_color", "#FFB300");
        d.put("reviews_enabled", 1);
        long top = reviews.stream().filter(x -> x.id_parent == 0).count();
        d.put("reviews_text", r.t("Reviews") + " (" + top + ")");
        d.put("reviews_warning", "");
        d.put("shop_phone", s.seed.shop.phone);
        d.put("shop_phone_text", r.t("Call us"));
        d.put("show_fabs", 0);
        d.put("specificPrice", sp != null && !Util.blank(sp.to) ? map("from", sp.from, "to", sp.to) : null);
        d.put("tags", new ArrayList<>(p.tags));
        d.put("liked", Modules.likedIds(r, p.id_product));
        d.put("alerted", Modules.alertedIds(r, p.id_product));
        return d;
    }

    /** The ProductionCore prices of the product (or one combination) into m. */
    static void prices(ShopStub.Req r, Store.Product p, int ipa, Map<String, Object> m) {
        Store s = r.s;
        double base = basePrice(p, ipa);
        double price = unitPrice(s, p, ipa, 1, cid(r));
        Store.SpecificPrice sp = specificPrice(s, p, ipa, 1, cid(r));
        boolean reduced = sp != null && price < base;
        m.put("price_display", r.money(price));
        m.put("old_price_display", reduced ? r.money(base) : null);
        m.put("reduction_display", reduced ? reductionDisplay(r, sp) : null);
        m.put("unit_price_display", p.unit_price_ratio > 0 ? r.money(price / p.unit_price_ratio) + " " + (p.unity == null ? "" : p.unity) : null);
        m.put("ecotax_price_display", p.ecotax > 0 ? r.money(p.ecotax) : null);
    }

    static boolean comingSoon(Store s, String date) {
        LocalDateTime d = Util.parse(date);
        return d != null && d.isAfter(Util.clock(s));
    }

    static String loyaltyText(ShopStub.Req r, double price) {
        int points = Modules.pointsFor(r.s, price);
        if (points <= 0) return null;
        return r.tf("Buy this product and earn %d loyalty points (%s).", points, r.money(points * r.s.seed.shop.loyalty_point_value));
    }

    static List<Map<String, Object>> quantityDiscounts(ShopStub.Req r, Store.Product p) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Store.SpecificPrice sp : r.s.seed.specific_prices) {
            if (sp.id_product != p.id_product || sp.from_quantity <= 1 || !activeNow(r.s, sp.from, sp.to)) continue;
            if (sp.id_customer != 0 && sp.id_customer != cid(r)) continue;
            int ipa = sp.id_product_attribute;
            double base = basePrice(p, ipa == 0 && Store.defaultCombination(p) != null ? Store.defaultCombination(p).id_product_attribute : ipa);
            double save = "percentage".equals(sp.reduction_type) ? base * sp.reduction * sp.from_quantity : sp.reduction * sp.from_quantity;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("quantity_display", String.valueOf(sp.from_quantity));
            m.put("display", "percentage".equals(sp.reduction_type) ? Math.round(sp.reduction * 100) + "%" : r.money(sp.reduction));
            m.put("save", r.tf("Up to %s", r.money(Util.round2(save))));
            m.put("_ipa", ipa);
            out.add(m);
        }
        out.sort(Comparator.comparingInt(m -> Util.toInt((String) m.get("quantity_display"), 0)));
        return out;
    }

    static String strip(String html) {
        if (html == null) return "";
        return html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p>\\s*<p>", "\n").replaceAll("<[^>]+>", "")
                .replace("&amp;", "&").replace("&nbsp;", " ").trim();
    }

    static List<Store.Product> accessories(Store s, Store.Product p) {
        List<Store.Product> out = new ArrayList<>();
        for (int id : p.accessories) { Store.Product a = s.product(id); if (a != null) out.add(a); }
        return out;
    }

    static List<Store.Product> sameCategory(Store s, Store.Product p) {
        List<Store.Product> out = new ArrayList<>();
        for (Store.Product x : s.seed.products)
            if (x != p && x.active == 1 && x.categories.contains(p.id_category_default) && out.size() < 6) out.add(x);
        return out;
    }

    /** Products found in the same orders as this one. */
    static List<Store.Product> crossSelling(Store s, Store.Product p) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Store.Order o : s.seed.orders) {
            if (o.lines.stream().noneMatch(l -> l.id_product == p.id_product)) continue;
            for (Store.OrderLine l : o.lines) if (l.id_product != p.id_product) ids.add(l.id_product);
        }
        List<Store.Product> out = new ArrayList<>();
        for (int id : ids) { Store.Product x = s.product(id); if (x != null) out.add(x); }
        return out;
    }

    /** A product slider (LayoutCore.Layout) for the product page, or null when empty. */
    static Map<String, Object> slider(ShopStub.Req r, String title, List<Store.Product> ps) {
        if (ps.isEmpty()) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("layout_type", "slider");
        m.put("name", title);
        m.put("no_header", 0);
        m.put("product_display_more", 0);
        m.put("product_slider_type", "");
        m.put("id_category", 0);
        m.put("aligned", 1);
        m.put("product_display_button", 0);
        m.put("display_quantity_box", 0);
        m.put("product_no_stickers", 0);
        m.put("name_lines", 2);
        m.put("no_click", 0);
        m.put("grid_stretch_image", 1);
        m.put("grid_font_size_name", 13);
        m.put("grid_font_size_price", 14);
        m.put("grid_font_style_price", 1);
        m.put("product_slider_items_in_mobile", 2);
        m.put("product_slider_items_in_phablet", 3);
        m.put("product_slider_items_in_tablet", 4);
        m.put("product_slider_height_in_mobile", 260);
        m.put("product_slider_height_in_phablet", 260);
        m.put("product_slider_height_in_tablet", 280);
        m.put("products", items(r, ps));
        return m;
    }

    static Map<String, Object> videos(ShopStub.Req r, Store.Product p) {
        if (p.videos.isEmpty()) return null;
        List<Object> vs = new ArrayList<>();
        for (Store.Video v : p.videos) vs.add(map("url", r.url(v.url), "image", r.url(v.image), "name", r.l(v.name)));
        return map("layout_type", "videos", "name", r.t("Related videos"), "videos", vs,
                "items_in_mobile", 1, "items_in_phablet", 2, "items_in_tablet", 3,
                "height_in_mobile", 180, "height_in_phablet", 180, "height_in_tablet", 200,
                "stretch_image", 1, "display_name", 1);
    }
}
