// Part of the stand-in for the shop's web service (stubs/webservice): the shop's state, held in memory only,
// seeded from the plain data file /shop-data.json (class path). The classes below mirror that file.
package shopstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the shop-data.json resource into a JSON tree and rewrites every string that is exactly
 * +Nd, -Nd, +Nh or -Nh into an absolute yyyy-MM-dd HH:mm:ss time. Those times count from the
 * file's shop.now, or from the clock when that is empty. Only then does Gson bind the tree to
 * Seed, with L read from either a plain string or a per-language object. init() then turns the
 * wishlist triples into Wish records, sets each next counter one past the highest seeded id,
 * counts cart-rule uses from the orders' discount names and gives every customer a guest id from
 * 100 up. The public accessors are synchronized and return copied lists, while configuration(),
 * shop() and the layout getters return the seed's own objects. The package-private look-ups scan
 * the seed lists in order, and several of them pass over inactive or deleted rows.
 */
public class Store {

    /** A text given either as a plain string or per language: {"en": "...", "fa": "..."}. */
    public static class L {
        final Map<String, String> v = new LinkedHashMap<>();

        L() {}

        L(String text) { v.put("en", text); }

        public String get(String iso) {
            if (iso != null && v.containsKey(iso)) return v.get(iso);
            if (v.containsKey("en")) return v.get("en");
            return v.isEmpty() ? "" : v.values().iterator().next();
        }

        static final TypeAdapter<L> ADAPTER = new TypeAdapter<L>() {
            @Override public void write(JsonWriter out, L l) throws IOException {
                if (l == null) { out.nullValue(); return; }
                out.beginObject();
                for (Map.Entry<String, String> e : l.v.entrySet()) out.name(e.getKey()).value(e.getValue());
                out.endObject();
            }

            @Override public L read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) { in.nextNull(); return null; }
                L l = new L();
                if (in.peek() == JsonToken.BEGIN_OBJECT) {
                    in.beginObject();
                    while (in.hasNext()) l.v.put(in.nextName(), in.nextString());
                    in.endObject();
                } else l.v.put("en", in.nextString());
                return l;
            }
        };
    }

    // ---------------------------------------------------------------- seed data (the file's shape)

    public static class ShopInfo {
        public String name, email, phone, address, domain;
        public double latitude, longitude;
        public String latest_version = "1.0", offered_version = "1.1";
        public int forced_update = 0;
        public int products_per_page = 4;
        public int add_to_cart_action = 0;
        public int new_product_days = 30;
        public double loyalty_points_per_unit = 0.1, loyalty_point_value = 0.5;
        public int loyalty_minimum_points = 10;
        public double referral_sponsor_reward = 5, referral_friend_reward = 5;
        public int verification_code_seconds = 30;
        public int moderate_reviews = 0;
        public double gift_wrapping_price = 2.5;
        public String now; // fixed "today" for dates shown (yyyy-MM-dd HH:mm:ss); empty = the clock
    }

    static class Language { int id_lang; String iso_code, name, language_code; int is_rtl; }

    static class Currency {
        int id_currency; String iso_code, name, sign; double conversion_rate = 1; int decimals = 2;
        String format = "{sign}{price}";
    }

    static class Category {
        int id_category, id_parent, position; L name, description; int active = 1;
    }

    static class Manufacturer { int id_manufacturer; String name; L description; }

    static class Attribute { int id_attribute; L name; String color; }

    static class AttributeGroup {
        int id_attribute_group; L name, public_name; String group_type; int position;
        List<Attribute> attributes = new ArrayList<>();
    }

    static class Feature { int id_feature; L name; }

    static class ProductFeature { int id_feature, value_type; L value; }

    static class Combination {
        int id_product_attribute; List<Integer> attributes = new ArrayList<>(); double price, weight;
        int quantity, default_on, minimal_quantity = 1; String reference, available_date;
        List<Integer> images = new ArrayList<>();
    }

    static class CustomizationField { int id_customization_field, type, required; L name; }

    static class Attachment { int id_attachment, file_size; L name, description; String file_name, mime; }

    static class Image { int id_image; L legend; int cover; }

    static class Video { String url, image; L name; }

    static class Product {
        int id_product, id_manufacturer, id_category_default, quantity, minimal_quantity = 1, out_of_stock;
        int on_sale, online_only, available_for_order = 1, show_price = 1, is_virtual, sales, active = 1;
        int position;
        L name, description_short, description, available_now, available_later;
        String reference, condition = "new", date_add, available_date, unity;
        double price, tax_rate, wholesale_price, unit_price_ratio, ecotax, weight;
        List<Integer> categories = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        List<Image> images = new ArrayList<>();
        List<Combination> combinations = new ArrayList<>();
        List<ProductFeature> features = new ArrayList<>();
        List<Attachment> attachments = new ArrayList<>();
        List<CustomizationField> customization_fields = new ArrayList<>();
        List<Integer> accessories = new ArrayList<>();
        List<Video> videos = new ArrayList<>();
    }

    static class SpecificPrice {
        int id_specific_price, id_product, id_product_attribute, id_customer, from_quantity = 1;
        double price = -1, reduction; String reduction_type = "amount", from, to;
    }

    static class Carrier {
        int id_carrier, need_location, is_free, active = 1; String name, img; L delay, pick_location_text;
        double price, free_above, price_per_km, max_distance_km;
        List<Integer> countries = new ArrayList<>();   // delivery countries (empty = all)
    }

    static class PaymentModule {
        String module, img, kind; // kind: free | internal | wallet | gateway
        L name, description, button;
    }

    static class CartRule {
        int id_cart_rule, free_shipping, quantity = 1, quantity_per_user = 1, id_customer, highlight, active = 1;
        int id_product;             // restriction: only when this product is in the cart (0 = any)
        L name, description; String code, date_from, date_to;
        double reduction_percent, reduction_amount, minimum_amount;
    }

    /** A minimum order: a cart below it shows the text (%s: the amount) as a button to the link. */
    static class CartRestriction { double minimum_amount; L text; String url, action; int customer_centric; }

    static class City { int id_city; String name; }

    static class State { int id_state; String name; List<City> cities = new ArrayList<>(); }

    static class Country {
        int id_country, contains_states, contains_cities, need_zip_code, need_identification_number;
        int id_state_default, id_city_default; L name; String iso_code, zip_code_format, city_default;
        List<State> states = new ArrayList<>();
    }

    static class Customer {
        int id_customer, id_gender, newsletter, optin, deleted, is_guest;
        String firstname, lastname, email, mobile, password, birthday, date_add;
        double wallet_balance; int loyalty_points; String referral_code;
    }

    static class Address {
        int id_address, id_customer, id_country, id_state, id_state_prestacart, id_city_prestacart, deleted;
        String alias, firstname, lastname, company, address1, address2, postcode, city, phone, phone_mobile, other, dni;
    }

    static class OrderState { int id_order_state, paid, shipped, delivered, logable; L name; String color; }

    static class OrderLine {
        int id_product, id_product_attribute, id_customization, quantity, returned;
        String name, reference; double unit_price, unit_price_tax_excl;
        List<CustomValue> customization = new ArrayList<>();
    }

    static class CustomValue { int id_customization_field, type; String name, value; }

    static class History { int id_order_state; String date_add; }

    static class Message { int id_message, id_product, from_customer = 1; String name, message, date_add; }

    static class Order {
        int id_order, id_customer, id_cart, id_carrier, id_address_delivery, id_address_invoice, id_currency = 1;
        int current_state, gift, recyclable, loyalty_points, loyalty_state, id_lang = 1;
        String reference, payment, module, date_add, gift_message, tracking_number, gateway_url;
        double total_products, total_products_tax_excl, total_shipping, total_discounts, total_wrapping, total_paid;
        double wallet_used;
        List<OrderLine> lines = new ArrayList<>();
        List<String> discounts = new ArrayList<>();
        List<Double> discount_values = new ArrayList<>();
        List<History> history = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
    }

    static class CartLine {
        int id_product, id_product_attribute, id_customization, id_address_delivery, quantity;
        String date_add;
    }

    static class Customization {
        int id_customization, id_product, id_product_attribute;
        List<CustomValue> values = new ArrayList<>();
    }

    static class Cart {
        int id_cart, id_customer, id_guest, id_address_delivery, id_address_invoice, id_carrier, id_currency;
        int gift, recyclable, allow_separated_package, ordered;
        String gift_message, message, date_add;
        double location_lat, location_lng; int location_set;
        List<CartLine> lines = new ArrayList<>();
        List<Integer> cart_rules = new ArrayList<>();
        double wallet_partial;   // part already paid from the wallet (a partial payment)
        int parked;              // set aside (a partly paid cart): not restored as the current cart
    }

    static class Criterion { int id_product_comment_criterion; L name; }

    static class Review {
        int id_product_comment, id_product, id_customer, id_parent, validated = 1, deleted;
        String customer_name, title, content, date_add; double grade;
        Map<String, Integer> grades = new LinkedHashMap<>();
        List<String> voters_up = new ArrayList<>(), voters_down = new ArrayList<>(), reporters = new ArrayList<>();
    }

    static class SavedCart {
        int id_keyuppsavedcarts, id_customer, id_cart; String name, date_add;
        List<CartLine> lines = new ArrayList<>();
    }

    static class WalletActivity {
        int id_prepayment_last_activities, id_customer, id_order, id_cart, id_partial;
        String kind, date_add; double amount; // kind: recharge | order | partial | refund
    }

    static class Referral {
        int id_referralbyphone, id_sponsor, id_customer; String firstname, lastname, identity, date_add, date_upd;
    }

    static class Contact { int id_contact; L name, description; String email; }

    static class Startup {
        String route = "";         // the start-up route the data file asks for ("" = straight to the home page)
        JsonObject welcome;        // pages shown by WelcomeActivity
        JsonObject version_info;   // template; version fields filled in
        JsonObject choose_locale;  // template; languages/currencies filled in
    }

    public static class Registration {
        public int verify_registration, verify_recovery = 1, register_address, need_phone, need_other, need_alias, ignore_password_confirmation;
        public int minimum_password_length = 5, module_referralbyphone_enabled;
        public String after_registration_action, after_registration_link;
    }

    static class Seed {
        ShopInfo shop;
        Registration registration;
        JsonObject categories_layout, subcategories_layout, list_layout;
        int wallet_category, id_country_default;
        List<Language> languages;
        List<Currency> currencies;
        Map<String, Map<String, String>> translations;
        JsonObject configuration;
        Startup startup;
        JsonArray menus, home_layouts, fabs;
        int show_fabs;
        JsonObject ribbon;
        List<Category> categories;
        List<Manufacturer> manufacturers;
        List<AttributeGroup> attribute_groups;
        List<Feature> features;
        List<Product> products;
        List<SpecificPrice> specific_prices;
        List<Carrier> carriers;
        List<PaymentModule> payment_modules;
        List<CartRule> cart_rules;
        CartRestriction cart_restriction;
        List<Country> countries;
        List<Customer> customers;
        List<Address> addresses;
        List<OrderState> order_states;
        List<Order> orders;
        List<Cart> carts;
        List<Criterion> review_criteria;
        List<Review> reviews;
        List<SavedCart> saved_carts;
        List<WalletActivity> wallet_activities;
        List<Referral> referrals;
        List<Contact> contacts;
        List<int[]> wishlist;      // [id_customer, id_product, id_product_attribute]
    }

    // ---------------------------------------------------------------- mutable records kept beside the seed

    static class Guest { int id_guest, id_customer; }

    static class Alert {
        int id_customer, id_product, id_product_attribute; String email, firebase_id;
    }

    static class Wish { int id_customer, id_guest, id_product, id_product_attribute; }

    public static class Device {
        public String firebase_id, app_id, platform; public int id_customer, id_guest, id_lang;
    }

    public static class Verification {
        public String identity, code, email, mobile; public int purpose; public long sent_at; int attempts;
        public boolean verified;
    }

    public static class ContactMessage {
        public int id_contact, id_customer, id_order, id_product;
        public String email_or_mobile, message, date_add, order_reference;
    }

    static class Upload { int id; String name, filename, contentType; byte[] bytes; }

    // ---------------------------------------------------------------- the state

    static final Gson SEED_GSON = new GsonBuilder().registerTypeAdapter(L.class, L.ADAPTER).create();

    Seed seed;
    String startupRoute = "";           // "" | choose_locale | version_info | welcome | force_login
    String latestVersion;
    int forcedUpdate;
    final Map<Integer, Guest> guests = new HashMap<>();
    final List<Alert> alerts = new ArrayList<>();
    final List<Wish> wishes = new ArrayList<>();
    final List<Device> devices = new ArrayList<>();
    final Map<String, Verification> verifications = new LinkedHashMap<>();
    Verification lastVerification;
    final List<ContactMessage> contactMessages = new ArrayList<>();
    final Map<Integer, Customization> customizations = new HashMap<>();
    final Map<Integer, Upload> uploads = new HashMap<>();
    final List<String> mails = new ArrayList<>();     // texts the shop "sent" (mail or SMS)
    final Map<Integer, Integer> ruleUses = new HashMap<>(); // id_cart_rule -> times used in orders
    int nextGuest = 100, nextCart, nextCustomer, nextAddress, nextOrder, nextCustomization = 1, nextUpload = 1;
    int nextReview, nextSavedCart, nextWallet, nextReferral, nextMessage = 1;

    static Store load() {
        Store s = new Store();
        InputStream in = Store.class.getResourceAsStream("/shop-data.json");
        if (in == null) throw new IllegalStateException("shop-data.json is not on the class path");
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject tree = com.google.gson.JsonParser.parseReader(r).getAsJsonObject();
            String now = tree.getAsJsonObject("shop").has("now") ? tree.getAsJsonObject("shop").get("now").getAsString() : "";
            java.time.LocalDateTime clock = now.isEmpty() ? java.time.LocalDateTime.now().withNano(0) : java.time.LocalDateTime.parse(now, Util.SQL);
            resolveDates(tree, clock);
            s.seed = SEED_GSON.fromJson(tree, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        s.init();
        return s;
    }

    /** Dates written relative to today in the data file ("-3d", "+20d", "-5h") become absolute. */
    private static void resolveDates(JsonElement e, java.time.LocalDateTime clock) {
        if (e.isJsonArray()) { for (JsonElement x : e.getAsJsonArray()) resolveDates(x, clock); return; }
        if (!e.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
            JsonElement v = x.getValue();
            if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) {
                String t = v.getAsString();
                if (t.matches("[+-]\\d+[dh]")) {
                    long n = Long.parseLong(t.substring(0, t.length() - 1));
                    java.time.LocalDateTime d = t.endsWith("d") ? clock.plusDays(n) : clock.plusHours(n);
                    x.setValue(new com.google.gson.JsonPrimitive(d.format(Util.SQL)));
                }
            } else resolveDates(v, clock);
        }
    }

    private void init() {
        Seed d = seed;
        if (d.wishlist == null) d.wishlist = new ArrayList<>();
        for (int[] w : d.wishlist) {
            Wish x = new Wish(); x.id_customer = w[0]; x.id_product = w[1]; x.id_product_attribute = w.length > 2 ? w[2] : 0;
            wishes.add(x);
        }
        forcedUpdate = d.shop.forced_update;
        setStartupRoute(d.startup.route);
        nextCart = 1 + d.carts.stream().mapToInt(c -> c.id_cart).max().orElse(0);
        nextCustomer = 1 + d.customers.stream().mapToInt(c -> c.id_customer).max().orElse(0);
        nextAddress = 1 + d.addresses.stream().mapToInt(c -> c.id_address).max().orElse(0);
        nextOrder = 1 + d.orders.stream().mapToInt(c -> c.id_order).max().orElse(0);
        nextReview = 1 + d.reviews.stream().mapToInt(c -> c.id_product_comment).max().orElse(0);
        nextSavedCart = 1 + d.saved_carts.stream().mapToInt(c -> c.id_keyuppsavedcarts).max().orElse(0);
        nextWallet = 1 + d.wallet_activities.stream().mapToInt(c -> c.id_prepayment_last_activities).max().orElse(0);
        nextReferral = 1 + d.referrals.stream().mapToInt(c -> c.id_referralbyphone).max().orElse(0);
        for (Order o : d.orders) for (Message m : o.messages) nextMessage = Math.max(nextMessage, m.id_message + 1);
        for (Order o : d.orders) for (String code : o.discounts) {
            CartRule r = ruleByName(code);
            if (r != null) ruleUses.merge(r.id_cart_rule, 1, Integer::sum);
        }
        // every customer keeps one guest id, like a returning visitor
        for (Customer c : d.customers) { Guest g = new Guest(); g.id_guest = nextGuest++; g.id_customer = c.id_customer; guests.put(g.id_guest, g); }
    }

    // ---------------------------------------------------------------- plain accessors and toggles (tests)

    /** "" (straight to the home page), "choose_locale", "version_info", "welcome" or "force_login". */
    public synchronized void setStartupRoute(String route) {
        startupRoute = route == null ? "" : route;
        // the update route: the shop offers a newer version than the app's
        latestVersion = "version_info".equals(startupRoute) ? seed.shop.offered_version : seed.shop.latest_version;
    }

    public synchronized String startupRoute() { return startupRoute; }

    /** The shop's latest app version (get_version_info and the update route compare version_name to it). */
    public synchronized void setLatestVersion(String version, boolean forced) { latestVersion = version; forcedUpdate = forced ? 1 : 0; }

    /** The code last "sent" by SMS or mail, or null. */
    public synchronized String lastVerificationCode() { return lastVerification == null ? null : lastVerification.code; }

    /** As if the resend countdown had run out: a new code may be asked for at once. */
    public synchronized void expireResendWait() {
        for (Verification v : verifications.values()) v.sent_at -= seed.shop.verification_code_seconds * 1000L;
    }

    public synchronized String verificationCodeFor(String identity) {
        Verification v = verifications.get(Account.key(identity));
        return v == null ? null : v.code;
    }

    /** Texts the shop sent by mail or SMS (codes, new passwords, invitations), oldest first. */
    public synchronized List<String> messagesSent() { return new ArrayList<>(mails); }

    /** Messages sent through the contact form. */
    public synchronized List<ContactMessage> contactMessages() { return new ArrayList<>(contactMessages); }

    /** Devices registered for push messages (add_device). */
    public synchronized List<Device> devices() { return new ArrayList<>(devices); }

    /** The customer's current password (e.g. after a recovery), or null for an unknown email or mobile. */
    public synchronized String passwordOf(String identity) { Customer c = customerByIdentity(identity); return c == null ? null : c.password; }

    public synchronized Integer customerIdOf(String identity) { Customer c = customerByIdentity(identity); return c == null ? null : c.id_customer; }

    public synchronized double walletBalance(int idCustomer) { Customer c = customer(idCustomer); return c == null ? 0 : c.wallet_balance; }

    /** The order made from a cart (0 = none), e.g. the one awaiting the gateway's payment. */
    public synchronized int orderIdOfCart(int idCart) { Order o = orderOfCart(idCart); return o == null ? 0 : o.id_order; }

    /** The ids of a customer's orders, newest first. */
    public synchronized List<Integer> orderIds(int idCustomer) {
        List<Integer> out = new ArrayList<>();
        for (Order o : ordersOf(idCustomer)) out.add(o.id_order);
        return out;
    }

    /** The order's state name in English ("Awaiting payment", "Payment accepted", ...), or null. */
    public synchronized String orderStateName(int idOrder) {
        Order o = order(idOrder);
        OrderState st = o == null ? null : orderState(o.current_state);
        return st == null ? null : st.name.get("en");
    }

    /** Messages kept on an order (text only), oldest first. */
    public synchronized List<String> orderMessages(int idOrder) {
        List<String> out = new ArrayList<>();
        Order o = order(idOrder);
        if (o != null) for (Message m : o.messages) out.add(m.message);
        return out;
    }

    /** Lines of a cart as "id_product:id_product_attribute:id_customization x quantity". */
    public synchronized List<String> cartLines(int idCart) {
        List<String> out = new ArrayList<>();
        Cart c = cart(idCart);
        if (c != null) for (CartLine l : c.lines) out.add(l.id_product + ":" + l.id_product_attribute + ":" + l.id_customization + " x " + l.quantity);
        return out;
    }

    /** A cart's delivery and invoice address aliases and its order comment, as "delivery / invoice: comment". */
    public synchronized String cartAddresses(int idCart) {
        Cart c = cart(idCart);
        Address d = c == null ? null : address(c.id_address_delivery), i = c == null ? null : address(c.id_address_invoice);
        return c == null ? null : (d == null ? "-" : d.alias) + " / " + (i == null ? "-" : i.alias) + ": " + c.message;
    }

    /** The texts and picture addresses kept for a customization. */
    public synchronized List<String> customizationValues(int idCustomization) {
        List<String> out = new ArrayList<>();
        Customization c = customizations.get(idCustomization);
        if (c != null) for (CustomValue v : c.values) out.add(v.value);
        return out;
    }

    /** Bytes of a picture uploaded with a customization (by its address /upload/<id>...), or null. */
    public synchronized byte[] upload(int id) { Upload u = uploads.get(id); return u == null ? null : u.bytes; }

    /** [id_product, id_product_attribute] pairs in a customer's wish list. */
    public synchronized List<int[]> wishList(int idCustomer) {
        List<int[]> out = new ArrayList<>();
        for (Wish w : wishes) if (w.id_customer == idCustomer) out.add(new int[]{w.id_product, w.id_product_attribute});
        return out;
    }

    /** [id_product, id_product_attribute] pairs with a stock alert for a customer (0 = guests). */
    public synchronized List<int[]> alerts(int idCustomer) {
        List<int[]> out = new ArrayList<>();
        for (Alert a : alerts) if (a.id_customer == idCustomer) out.add(new int[]{a.id_product, a.id_product_attribute});
        return out;
    }

    /** Stock of a product (or one combination) now. */
    public synchronized int stockOf(int idProduct, int idProductAttribute) {
        Product p = product(idProduct);
        return p == null ? 0 : Catalog.stock(p, idProductAttribute);
    }

    /** The configuration the app is sent (as JSON, live: a test may change a flag, e.g. catalog_mode). */
    public JsonObject configuration() { return seed.configuration; }

    /** The floating buttons the home page is sent (live, as configuration()). */
    public JsonArray fabs() { return seed.fabs; }

    /** The shop settings of the data file (products per page, loyalty rates, ...), live. */
    public ShopInfo shop() { return seed.shop; }

    public Registration registration() { return seed.registration; }

    /** The home page's blocks as the data file gives them, live. */
    public JsonArray homeLayouts() { return seed.home_layouts; }

    /** How the category list shows as a grid (items per row, heights), live. */
    public JsonObject categoriesLayout() { return seed.categories_layout; }

    /** How category pages show their subcategories ("type" 1..4, items per row), live. */
    public JsonObject subcategoriesLayout() { return seed.subcategories_layout; }

    // ---------------------------------------------------------------- look-ups

    Language language(int id) {
        for (Language l : seed.languages) if (l.id_lang == id) return l;
        return null;
    }

    Language languageByIso(String iso) {
        if (iso == null) return null;
        for (Language l : seed.languages) if (l.iso_code.equalsIgnoreCase(iso)) return l;
        return null;
    }

    Currency currency(int id) {
        for (Currency c : seed.currencies) if (c.id_currency == id) return c;
        return null;
    }

    Category category(int id) {
        for (Category c : seed.categories) if (c.id_category == id && c.active == 1) return c;
        return null;
    }

    List<Category> children(int idParent) {
        List<Category> out = new ArrayList<>();
        for (Category c : seed.categories) if (c.id_parent == idParent && c.active == 1) out.add(c);
        out.sort((a, b) -> Integer.compare(a.position, b.position));
        return out;
    }

    /** The category and every category below it. */
    List<Integer> subtree(int id) {
        List<Integer> out = new ArrayList<>();
        out.add(id);
        for (Category c : children(id)) out.addAll(subtree(c.id_category));
        return out;
    }

    Manufacturer manufacturer(int id) {
        for (Manufacturer m : seed.manufacturers) if (m.id_manufacturer == id) return m;
        return null;
    }

    Product product(int id) {
        for (Product p : seed.products) if (p.id_product == id && p.active == 1) return p;
        return null;
    }

    static Combination combination(Product p, int ipa) {
        if (p == null) return null;
        for (Combination c : p.combinations) if (c.id_product_attribute == ipa) return c;
        return null;
    }

    static Combination defaultCombination(Product p) {
        if (p.combinations.isEmpty()) return null;
        for (Combination c : p.combinations) if (c.default_on == 1) return c;
        return p.combinations.get(0);
    }

    Attribute attribute(int id) {
        for (AttributeGroup g : seed.attribute_groups) for (Attribute a : g.attributes) if (a.id_attribute == id) return a;
        return null;
    }

    AttributeGroup groupOf(int idAttribute) {
        for (AttributeGroup g : seed.attribute_groups) for (Attribute a : g.attributes) if (a.id_attribute == idAttribute) return g;
        return null;
    }

    Feature feature(int id) {
        for (Feature f : seed.features) if (f.id_feature == id) return f;
        return null;
    }

    Carrier carrier(int id) {
        for (Carrier c : seed.carriers) if (c.id_carrier == id && c.active == 1) return c;
        return null;
    }

    CartRule rule(int id) {
        for (CartRule r : seed.cart_rules) if (r.id_cart_rule == id) return r;
        return null;
    }

    CartRule ruleByCode(String code) {
        if (code == null) return null;
        for (CartRule r : seed.cart_rules) if (r.code != null && r.code.equalsIgnoreCase(code.trim())) return r;
        return null;
    }

    CartRule ruleByName(String name) {
        for (CartRule r : seed.cart_rules) if (r.name != null && (r.name.v.containsValue(name) || name.equalsIgnoreCase(r.code))) return r;
        return null;
    }

    Country country(int id) {
        for (Country c : seed.countries) if (c.id_country == id) return c;
        return null;
    }

    Customer customer(int id) {
        for (Customer c : seed.customers) if (c.id_customer == id && c.deleted == 0) return c;
        return null;
    }

    /** By email or mobile, case-insensitive for the email. */
    Customer customerByIdentity(String identity) {
        if (identity == null || identity.isBlank()) return null;
        String x = identity.trim();
        for (Customer c : seed.customers) {
            if (c.deleted != 0) continue;
            if (c.email != null && c.email.equalsIgnoreCase(x)) return c;
            if (c.mobile != null && Util.digits(c.mobile).equals(Util.digits(x)) && !Util.digits(x).isEmpty()) return c;
        }
        return null;
    }

    Address address(int id) {
        for (Address a : seed.addresses) if (a.id_address == id && a.deleted == 0) return a;
        return null;
    }

    List<Address> addressesOf(int idCustomer) {
        List<Address> out = new ArrayList<>();
        if (idCustomer <= 0) return out;
        for (Address a : seed.addresses) if (a.id_customer == idCustomer && a.deleted == 0) out.add(a);
        return out;
    }

    OrderState orderState(int id) {
        for (OrderState s : seed.order_states) if (s.id_order_state == id) return s;
        return null;
    }

    Order order(int id) {
        for (Order o : seed.orders) if (o.id_order == id) return o;
        return null;
    }

    Order orderOfCart(int idCart) {
        for (Order o : seed.orders) if (o.id_cart == idCart) return o;
        return null;
    }

    List<Order> ordersOf(int idCustomer) {
        List<Order> out = new ArrayList<>();
        for (Order o : seed.orders) if (o.id_customer == idCustomer && idCustomer > 0) out.add(o);
        out.sort((a, b) -> Integer.compare(b.id_order, a.id_order));
        return out;
    }

    Cart cart(int id) {
        for (Cart c : seed.carts) if (c.id_cart == id) return c;
        return null;
    }

    Cart newCart(int idCustomer, int idGuest, int idCurrency) {
        Cart c = new Cart();
        c.id_cart = nextCart++;
        c.id_customer = idCustomer;
        c.id_guest = idGuest;
        c.id_currency = idCurrency;
        c.date_add = Util.now(this);
        seed.carts.add(c);
        return c;
    }

    Review review(int id) {
        for (Review r : seed.reviews) if (r.id_product_comment == id && r.deleted == 0) return r;
        return null;
    }

    PaymentModule payment(String module) {
        for (PaymentModule m : seed.payment_modules) if (m.module.equals(module)) return m;
        return null;
    }

    SavedCart savedCart(int id) {
        for (SavedCart c : seed.saved_carts) if (c.id_keyuppsavedcarts == id) return c;
        return null;
    }

    Contact contact(int id) {
        for (Contact c : seed.contacts) if (c.id_contact == id) return c;
        return null;
    }

    Referral referral(int id) {
        for (Referral r : seed.referrals) if (r.id_referralbyphone == id) return r;
        return null;
    }

    /** A deep copy of a seed element, through JSON. */
    static JsonElement copy(JsonElement e) { return e == null ? null : e.deepCopy(); }
}
