// Part of the stand-in for the shop's web service (stubs/webservice): the cart (add, change, remove,
// customizations), its totals (prices, cart rules with their conditions, carriers, wrapping, tax), the
// checkout steps (addresses, carriers, summary, payment methods) and the orders made from a cart
// (free order, internal payments, the payment gateway, order history and detail, reorder, messages).
package shopstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static shopstub.Util.list;
import static shopstub.Util.map;

final class Checkout {
    private Checkout() {}

    static final int STATE_AWAITING_PAYMENT = 1, STATE_PAID = 2, STATE_CANCELED = 6, STATE_COD = 10;

    static void register(ShopStub stub) {
        stub.actions.put("get_cart", r -> cartData(r, r.cart));
        stub.actions.put("add_to_cart", Checkout::addToCart);
        stub.actions.put("delete_from_cart", Checkout::deleteFromCart);
        stub.actions.put("add_discount", Checkout::addDiscount);
        stub.actions.put("delete_discount", Checkout::deleteDiscount);
        stub.actions.put("get_addresses", Checkout::getAddresses);
        stub.actions.put("set_addresses", Checkout::setAddresses);
        stub.actions.put("set_location", Checkout::setLocation);
        stub.actions.put("get_cart_summary", Checkout::cartSummary);
        stub.actions.put("get_payment_methods", Checkout::paymentMethods);
        stub.actions.put("check_free_order", Checkout::freeOrder);
        stub.actions.put("internal_payment", Checkout::internalPayment);
        stub.actions.put("check_order_exists", Checkout::orderExists);
        stub.actions.put("get_customer_orders", r -> orders(r, false));
        stub.actions.put("get_iprestapayment_orders", r -> orders(r, true));
        stub.actions.put("get_order_detail", Checkout::orderDetail);
        stub.actions.put("reorder", Checkout::reorder);
        stub.actions.put("add_message_to_order", Checkout::addMessage);
    }

    // ================================================================ cart state

    static int count(Store.Cart c) {
        int n = 0;
        for (Store.CartLine l : c.lines) n += l.quantity;
        return n;
    }

    static Store.Cart lastOpenCart(Store s, int idCustomer) {
        Store.Cart best = null;
        for (Store.Cart c : s.seed.carts)
            if (c.id_customer == idCustomer && c.ordered == 0 && c.parked == 0 && !c.lines.isEmpty() && s.orderOfCart(c.id_cart) == null)
                if (best == null || c.id_cart > best.id_cart) best = c;
        return best;
    }

    static Store.Cart ensureCart(ShopStub.Req r) {
        if (r.cart == null || r.cart.ordered == 1) {
            r.cart = r.s.newCart(r.customer == null ? 0 : r.customer.id_customer, r.guest.id_guest, r.cur.id_currency);
            if (r.customer != null) {
                List<Store.Address> as = r.s.addressesOf(r.customer.id_customer);
                if (!as.isEmpty()) { r.cart.id_address_delivery = as.get(0).id_address; r.cart.id_address_invoice = as.get(0).id_address; }
            }
        }
        return r.cart;
    }

    static int quantityOf(Store.Cart c, int idProduct, int ipa) {
        int n = 0;
        for (Store.CartLine l : c.lines) if (l.id_product == idProduct && l.id_product_attribute == ipa) n += l.quantity;
        return n;
    }

    static Store.CartLine line(Store.Cart c, int idProduct, int ipa, int idCustomization) {
        for (Store.CartLine l : c.lines)
            if (l.id_product == idProduct && l.id_product_attribute == ipa && l.id_customization == idCustomization) return l;
        return null;
    }

    static boolean isVirtual(Store s, Store.Cart c) {
        if (c == null || c.lines.isEmpty()) return false;
        for (Store.CartLine l : c.lines) { Store.Product p = s.product(l.id_product); if (p != null && p.is_virtual == 0) return false; }
        return true;
    }

    // ================================================================ add / change / remove

    static Map<String, Object> addToCart(ShopStub.Req r) {
        Store s = r.s;
        boolean fromCart = "update".equals(r.str("mod"));
        Store.Product p = s.product(r.i("id_product"));
        if (p == null) return r.fail(r.t("This product does not exist."));
        if (p.available_for_order == 0 || p.show_price == 0) return r.fail(r.t("This product is not available for order."));
        int ipa = r.i("id_product_attribute");
        if (!p.combinations.isEmpty()) {
            if (ipa == 0) ipa = Store.defaultCombination(p).id_product_attribute;
            if (Store.combination(p, ipa) == null) return r.fail(r.t("Product does not exist with the selected options."));
        } else ipa = 0;
        Store.Combination comb = Store.combination(p, ipa);
        int minimal = Math.max(1, comb != null ? comb.minimal_quantity : p.minimal_quantity);
        String op = r.has("op") ? r.str("op") : "up";
        int qty = r.has("qty") && !r.yes("force_minimal_quantity") ? r.i("qty") : minimal;
        if (qty <= 0 && !"down".equals(op)) return r.fail(r.t("Please enter a valid quantity."));
        int idCustomization = r.i("id_customization");

        // customization texts and pictures sent with the product
        Store.Customization custom = null;
        List<String> errors = new ArrayList<>();
        if (!fromCart && !p.customization_fields.isEmpty()) {
            custom = new Store.Customization();
            for (Store.CustomizationField f : p.customization_fields) {
                Store.CustomValue v = new Store.CustomValue();
                v.id_customization_field = f.id_customization_field;
                v.type = f.type;
                v.name = r.l(f.name);
                if (f.type == 1) v.value = r.str("textField" + f.id_customization_field);
                else {
                    Store.Upload u = r.files.get("file" + f.id_customization_field);
                    if (u != null && u.bytes.length > 0) {
                        u.id = s.nextUpload++;
                        s.uploads.put(u.id, u);
                        String ext = u.filename != null && u.filename.contains(".") ? u.filename.substring(u.filename.lastIndexOf('.')) : ".png";
                        v.value = "/upload/" + u.id + ext;
                    }
                }
                if (!Util.blank(v.value)) custom.values.add(v);
                else if (f.required == 1) errors.add(r.tf("Field \"%s\" is required.", r.l(f.name)));
            }
            if (!errors.isEmpty()) return r.failList(errors);
            if (custom.values.isEmpty()) custom = null;
        }

        Store.Cart cart = r.cart != null && r.cart.ordered == 0 ? r.cart : null;
        Store.CartLine target = custom != null || cart == null ? null : line(cart, p.id_product, ipa, idCustomization);
        if (fromCart && target == null) return r.fail(r.t("This product is not in your cart."));

        int current = target == null ? 0 : target.quantity;
        int wanted;
        switch (op) {
            case "down": wanted = current - Math.max(1, qty); break;
            case "direct": wanted = qty; break;
            default: wanted = current + qty; break;
        }
        if (wanted <= 0) {
            if (target == null) return r.fail(r.t("Please enter a valid quantity."));
            { cart.lines.remove(target); if (idCustomization > 0) s.customizations.remove(idCustomization); }
            return answerAfterChange(r, p, ipa, 0, fromCart);
        }
        int total = (cart == null ? 0 : quantityOf(cart, p.id_product, ipa)) - current + wanted;
        if (wanted < minimal) return r.fail(r.tf("The minimum purchase order quantity for the product %s is %d.", Catalog.name(r, p), minimal));
        int stock = Catalog.stock(p, ipa);
        if (p.out_of_stock == 0 && total > stock)
            return r.fail(stock <= 0 ? r.t("This product is no longer in stock.") : r.tf("There are not enough products in stock (%d left).", stock));
        cart = ensureCart(r);
        if (custom != null) {
            custom.id_customization = s.nextCustomization++;
            custom.id_product = p.id_product;
            custom.id_product_attribute = ipa;
            s.customizations.put(custom.id_customization, custom);
            idCustomization = custom.id_customization;
        }
        if (target == null) {
            target = new Store.CartLine();
            target.id_product = p.id_product;
            target.id_product_attribute = ipa;
            target.id_customization = idCustomization;
            target.id_address_delivery = cart.id_address_delivery;
            target.date_add = Util.now(s);
            cart.lines.add(target);
        }
        int added = wanted - current;
        target.quantity = wanted;
        return answerAfterChange(r, p, ipa, added, fromCart);
    }

    private static Map<String, Object> answerAfterChange(ShopStub.Req r, Store.Product p, int ipa, int added, boolean fromCart) {
        if (fromCart) return cartData(r, r.cart);
        Store.Cart cart = r.cart;
        Totals t = totals(r, cart);
        int n = count(cart);
        String name = Catalog.name(r, p);
        Store.Combination c = Store.combination(p, ipa);
        if (c != null) name += " (" + Catalog.designation(r, c) + ")";
        double unit = Catalog.unitPrice(r.s, p, ipa, quantityOf(cart, p.id_product, ipa), Catalog.cid(r));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("action", r.s.seed.shop.add_to_cart_action);
        d.put("message", r.t("Product successfully added to your shopping cart"));
        d.put("primary_title", r.t("Product successfully added to your shopping cart"));
        d.put("primary_display", name + "\n" + r.t("Quantity") + ": " + Math.max(added, 0) + " × " + r.money(unit));
        d.put("secondary_title", n == 1 ? r.t("There is 1 item in your cart.") : r.tf("There are %d items in your cart.", n));
        d.put("secondary_display", r.t("Total products") + ": " + r.money(t.products));
        d.put("cover", Catalog.cover(r, p, ipa));
        return d;
    }

    static Map<String, Object> deleteFromCart(ShopStub.Req r) {
        if (r.cart == null) return cartData(r, null);
        int idp = r.i("id_product"), ipa = r.i("id_product_attribute"), idc = r.i("id_customization");
        boolean removed = r.cart.lines.removeIf(l -> l.id_product == idp && l.id_product_attribute == ipa && l.id_customization == idc);
        if (!removed) return r.fail(r.t("This product is not in your cart."));
        if (idc > 0) r.s.customizations.remove(idc);
        return cartData(r, r.cart);
    }

    // ================================================================ cart rules

    /** Why the rule cannot be used with this cart, or null when it can. */
    static String ruleProblem(ShopStub.Req r, Store.CartRule rule, Store.Cart cart, double productsTotal, boolean adding) {
        Store s = r.s;
        if (rule.active != 1) return r.t("This voucher does not exist.");
        java.time.LocalDateTime now = Util.clock(s);
        java.time.LocalDateTime from = Util.parse(rule.date_from), to = Util.parse(rule.date_to);
        if (from != null && from.isAfter(now)) return r.t("This voucher is not valid yet.");
        if (to != null && !to.isAfter(now)) return r.t("This voucher has expired.");
        if (rule.id_customer != 0 && (r.customer == null || r.customer.id_customer != rule.id_customer))
            return r.t("You cannot use this voucher.");
        if (rule.quantity - s.ruleUses.getOrDefault(rule.id_cart_rule, 0) <= 0) return r.t("This voucher has already been used.");
        if (r.customer != null && rule.quantity_per_user > 0 && usesBy(s, rule, r.customer.id_customer) >= rule.quantity_per_user)
            return r.t("You cannot use this voucher anymore (usage limit reached).");
        if (adding && cart.cart_rules.contains(rule.id_cart_rule)) return r.t("This voucher is already in your cart.");
        if (rule.id_product != 0 && cart.lines.stream().noneMatch(l -> l.id_product == rule.id_product))
            return r.t("You cannot use this voucher with these products.");
        if (rule.minimum_amount > 0 && productsTotal < rule.minimum_amount)
            return r.tf("The minimum amount to benefit from this voucher is %s.", r.money(rule.minimum_amount));
        return null;
    }

    static int usesBy(Store s, Store.CartRule rule, int idCustomer) {
        int n = 0;
        for (Store.Order o : s.seed.orders)
            if (o.id_customer == idCustomer && o.current_state != STATE_CANCELED && o.current_state != STATE_AWAITING_PAYMENT)
                for (String d : o.discounts) if (d.equalsIgnoreCase(rule.code) || rule.name.v.containsValue(d)) n++;
        return n;
    }

    static Map<String, Object> addDiscount(ShopStub.Req r) {
        String code = r.str("discount_name");
        if (Util.blank(code)) return r.fail(r.t("You must enter a voucher code."));
        if (r.cart == null || r.cart.lines.isEmpty()) return r.fail(r.t("Your shopping cart is empty."));
        Store.CartRule rule = r.s.ruleByCode(code);
        if (rule == null) return r.fail(r.t("This voucher does not exist."));
        Totals t = totals(r, r.cart);
        String problem = ruleProblem(r, rule, r.cart, t.products, true);
        if (problem != null) return r.fail(problem);
        r.cart.cart_rules.add(rule.id_cart_rule);
        Map<String, Object> d = cartData(r, r.cart);
        d.put("message", r.t("The voucher has been added to your cart."));
        return d;
    }

    static Map<String, Object> deleteDiscount(ShopStub.Req r) {
        int id = r.i("deleteDiscount");
        if (id == 0) id = r.i("id_cart_rule");
        if (r.cart == null || !r.cart.cart_rules.remove(Integer.valueOf(id))) return r.fail(r.t("This voucher is not in your cart."));
        return cartData(r, r.cart);
    }

    // ================================================================ totals

    static final class RuleValue { Store.CartRule rule; double value; }

    static final class Totals {
        double products, productsTaxExcl, shipping, wrapping, discounts, total, tax, walletPartial;
        boolean virtual, freeShipping, shippingKnown;
        final List<RuleValue> rules = new ArrayList<>();
        Store.Carrier carrier;
        String carrierError;
    }

    /** Everything the cart costs now; rules that no longer apply are taken out of the cart. */
    static Totals totals(ShopStub.Req r, Store.Cart cart) {
        Totals t = new Totals();
        if (cart == null) return t;
        Store s = r.s;
        for (Store.CartLine l : cart.lines) {
            Store.Product p = s.product(l.id_product);
            if (p == null) continue;
            int q = quantityOf(cart, l.id_product, l.id_product_attribute);
            double unit = Catalog.unitPrice(s, p, l.id_product_attribute, q, Catalog.cid(r));
            t.products += unit * l.quantity;
            t.productsTaxExcl += Util.round2(unit / Catalog.taxFactor(p)) * l.quantity;
        }
        t.products = Util.round2(t.products);
        t.productsTaxExcl = Util.round2(t.productsTaxExcl);
        t.virtual = isVirtual(s, cart);
        // cart rules: keep only those still valid
        List<Integer> keep = new ArrayList<>();
        double left = t.products;
        for (int id : cart.cart_rules) {
            Store.CartRule rule = s.rule(id);
            if (rule == null || ruleProblem(r, rule, cart, t.products, false) != null) continue;
            keep.add(id);
            RuleValue v = new RuleValue();
            v.rule = rule;
            if (rule.reduction_percent > 0) v.value = Util.round2(t.products * rule.reduction_percent / 100.0);
            if (rule.reduction_amount > 0) v.value += rule.reduction_amount;
            v.value = Math.min(v.value, left);
            left -= v.value;
            if (rule.free_shipping == 1) t.freeShipping = true;
            t.rules.add(v);
        }
        cart.cart_rules.clear();
        cart.cart_rules.addAll(keep);
        // shipping
        t.carrier = cart.id_carrier == 0 ? null : s.carrier(cart.id_carrier);
        if (!t.virtual && t.carrier != null) {
            t.shippingKnown = true;
            t.shipping = carrierPrice(r, t.carrier, cart, t.products);
            t.carrierError = carrierError(r, t.carrier, cart);
            if (t.freeShipping && t.shipping > 0) {
                for (RuleValue v : t.rules) if (v.rule.free_shipping == 1) { v.value += t.shipping; break; }
            }
        }
        t.wrapping = cart.gift == 1 && !t.virtual ? s.seed.shop.gift_wrapping_price : 0;
        for (RuleValue v : t.rules) t.discounts += v.value;
        t.discounts = Util.round2(t.discounts);
        t.walletPartial = cart.wallet_partial;
        t.total = Util.round2(Math.max(0, t.products + t.shipping + t.wrapping - t.discounts - t.walletPartial));
        t.tax = Util.round2(t.products - t.productsTaxExcl);
        return t;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double carrierPrice(ShopStub.Req r, Store.Carrier c, Store.Cart cart, double products) {
        if (c.is_free == 1) return 0;
        if (c.free_above > 0 && products >= c.free_above) return 0;
        double price = c.price;
        if (c.need_location == 1 && cart.location_set == 1)
            price += c.price_per_km * distanceKm(r.s.seed.shop.latitude, r.s.seed.shop.longitude, cart.location_lat, cart.location_lng);
        return Util.round2(price);
    }

    static String carrierError(ShopStub.Req r, Store.Carrier c, Store.Cart cart) {
        if (c.need_location != 1) return "";
        if (cart.location_set != 1 || cart.id_carrier != c.id_carrier) return r.t("Please choose the delivery location on the map.");
        double km = distanceKm(r.s.seed.shop.latitude, r.s.seed.shop.longitude, cart.location_lat, cart.location_lng);
        if (c.max_distance_km > 0 && km > c.max_distance_km)
            return r.tf("This location is %.1f km away; we deliver up to %.0f km.", km, c.max_distance_km);
        return "";
    }

    static boolean carrierServes(Store s, Store.Carrier c, Store.Cart cart) {
        if (c.countries.isEmpty()) return true;
        Store.Address a = s.address(cart.id_address_delivery);
        return a != null && c.countries.contains(a.id_country);
    }

    static String carrierKey(Store.Carrier c) { return c.id_carrier + ","; }

    static Map<String, Object> carrierObject(ShopStub.Req r, Store.Carrier c, Store.Cart cart, double products) {
        double price = carrierPrice(r, c, cart, products);
        String priceText = price == 0 ? r.t("Free") : r.money(price);
        if (c.need_location == 1 && cart.location_set != 1) priceText = r.tf("From %s", r.money(c.price));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id_carrier", c.id_carrier);
        m.put("key", carrierKey(c));
        m.put("name", c.name);
        m.put("details", r.l(c.delay));
        m.put("error", cart.id_carrier == c.id_carrier ? carrierError(r, c, cart) : "");
        m.put("img", r.url(c.img));
        m.put("is_selected", cart.id_carrier == c.id_carrier ? 1 : 0);
        m.put("need_location", c.need_location);
        m.put("pick_location_text", c.pick_location_text == null ? null : r.l(c.pick_location_text));
        m.put("shipping_display", priceText);
        m.put("total_shipping_display", priceText);
        return m;
    }

    // ================================================================ the cart answer (OrderCore.GetCartData)

    static Map<String, Object> cartData(ShopStub.Req r, Store.Cart cart) {
        Store s = r.s;
        Map<String, Object> d = new LinkedHashMap<>();
        Totals t = totals(r, cart);
        List<String> warnings = new ArrayList<>();
        List<Object> products = new ArrayList<>();
        boolean hasWarning = false;
        if (cart == null || cart.lines.isEmpty()) warnings.add(r.t("Your shopping cart is empty."));
        else {
            // one card per product and combination: the plain quantity first, then the customized one
            List<String> groups = new ArrayList<>();
            for (Store.CartLine l : cart.lines) {
                String key = l.id_product + "-" + l.id_product_attribute;
                if (!groups.contains(key)) groups.add(key);
            }
            for (String key : groups) {
                List<Store.CartLine> lines = new ArrayList<>();
                for (Store.CartLine l : cart.lines) if ((l.id_product + "-" + l.id_product_attribute).equals(key)) lines.add(l);
                Store.CartLine plain = null;
                List<Store.CartLine> customized = new ArrayList<>();
                for (Store.CartLine l : lines) if (l.id_customization == 0) plain = l; else customized.add(l);
                Store.Product p = s.product(lines.get(0).id_product);
                if (p == null) continue;
                int ipa = lines.get(0).id_product_attribute;
                int all = quantityOf(cart, p.id_product, ipa);
                int stock = Catalog.stock(p, ipa);
                if (p.out_of_stock == 0 && all > stock) {
                    hasWarning = true;
                    warnings.add(r.tf("%s: only %d left in stock.", Catalog.name(r, p), Math.max(stock, 0)));
                }
                if (plain != null) products.add(cartProduct(r, p, ipa, plain.quantity, all, plain.id_address_delivery, 0));
                if (!customized.isEmpty()) {
                    int q = customized.stream().mapToInt(l -> l.quantity).sum();
                    products.add(cartProduct(r, p, ipa, q, all, customized.get(0).id_address_delivery, 0));
                    for (Store.CartLine l : customized) {
                        Map<String, Object> e = cartProduct(r, p, ipa, l.quantity, all, l.id_address_delivery, l.id_customization);
                        Store.Customization c = s.customizations.get(l.id_customization);
                        List<Object> texts = new ArrayList<>(), pics = new ArrayList<>();
                        if (c != null) for (Store.CustomValue v : c.values) {
                            Map<String, Object> f = map("id_customization_field", v.id_customization_field, "name", v.name, "type", v.type, "required", 0,
                                    "value", v.type == 1 ? v.value : null, "url", v.type == 0 ? r.url(v.value) : null);
                            (v.type == 1 ? texts : pics).add(f);
                        }
                        e.put("text", texts);
                        e.put("picture", pics);
                        products.add(e);
                    }
                }
            }
        }
        d.put("warnings", warnings);
        d.put("hasWarning", hasWarning);
        d.put("products", products);
        d.put("gifts", new ArrayList<>());
        d.put("ps_catalog_mode", s.seed.configuration.has("catalog_mode") ? s.seed.configuration.get("catalog_mode").getAsInt() : 0);
        d.put("cart_advance_1", r.t("Proceed to checkout"));
        d.put("cart_advance_45", r.t("Proceed to payment"));
        d.put("cover_clickable", 1);
        d.put("hide_qty", 0);
        d.put("use_delete_text", 0);
        d.put("voucher_allowed", 1);
        d.put("voucher_position", 2);
        List<Object> highlighted = new ArrayList<>();
        for (Store.CartRule rule : s.seed.cart_rules)
            if (rule.highlight == 1 && cart != null && !cart.cart_rules.contains(rule.id_cart_rule)
                    && ruleProblem(r, rule, cart, Double.MAX_VALUE, true) == null)
                highlighted.add(map("id_cart_rule", rule.id_cart_rule, "code", rule.code, "name", r.l(rule.name) + " - " + r.l(rule.description),
                        "price_display", null, "deletable", 0));
        d.put("highlighted_vouchers", highlighted);
        List<Object> discounts = new ArrayList<>();
        for (RuleValue v : t.rules)
            discounts.add(map("id_cart_rule", v.rule.id_cart_rule, "code", v.rule.code, "name", r.l(v.rule.name),
                    "price_display", "-" + r.money(v.value), "deletable", 1));
        if (t.walletPartial > 0)
            discounts.add(map("id_cart_rule", 0, "code", null, "name", r.t("Paid from your wallet"), "price_display", "-" + r.money(t.walletPartial), "deletable", 0));
        d.put("discounts", discounts);
        d.put("total_products_label", r.t("Total products"));
        d.put("total_products_display", r.money(t.products));
        d.put("total_wrapping_label", r.t("Total gift wrapping"));
        d.put("total_wrapping_display", t.wrapping > 0 ? r.money(t.wrapping) : "");
        d.put("total_shipping_label", r.t("Total shipping"));
        d.put("total_shipping_display", t.shippingKnown ? (t.shipping == 0 ? r.t("Free") : r.money(t.shipping)) : "");
        d.put("total_discounts_label", r.t("Total vouchers"));
        d.put("total_discounts_display", t.discounts + t.walletPartial > 0 ? "-" + r.money(t.discounts + t.walletPartial) : "");
        double profit = 0;
        if (cart != null) for (Store.CartLine l : cart.lines) {
            Store.Product p = s.product(l.id_product);
            if (p != null) profit += (Catalog.basePrice(p, l.id_product_attribute)
                    - Catalog.unitPrice(s, p, l.id_product_attribute, quantityOf(cart, l.id_product, l.id_product_attribute), Catalog.cid(r))) * l.quantity;
        }
        profit = Util.round2(profit + t.discounts);
        d.put("total_profit_label", r.t("You save"));
        d.put("total_profit_display", profit > 0 ? r.money(profit) : "");
        d.put("sub_total_label", r.t("Total (tax excl.)"));
        d.put("sub_total_display", r.money(Util.round2(t.productsTaxExcl + t.shipping + t.wrapping - t.discounts - t.walletPartial)));
        d.put("total_tax_label", r.t("Tax"));
        d.put("total_tax_display", t.tax > 0 ? r.money(t.tax) : "");
        d.put("total_price_label", r.t("Total"));
        d.put("total_price_display", r.money(t.total));
        d.put("show_option_allow_separate_package", cart != null && cart.lines.size() > 1 ? 1 : 0);
        d.put("allow_separated_package_label", r.t("Send available products first"));
        d.put("allow_separated_package", cart == null ? 0 : cart.allow_separated_package);
        Store.CartRestriction min = s.seed.cart_restriction;
        d.put("restriction", min == null || t.products == 0 || t.products >= min.minimum_amount ? null
                : map("text", String.format(r.l(min.text), r.money(min.minimum_amount)), "url", r.url(min.url),
                        "action", min.action, "customer_centric", min.customer_centric));
        d.put("static_top_1", null);
        d.put("static_bottom_1", null);
        d.put("static_top_45", null);
        d.put("static_bottom_45", null);
        int points = Modules.pointsFor(s, t.products - t.discounts);
        d.put("loyalty", points > 0 ? r.tf("This order earns you %d loyalty points, worth %s.", points, r.money(points * s.seed.shop.loyalty_point_value)) : null);
        // summary part (S45)
        if (cart != null && t.carrier != null && !t.virtual) {
            Map<String, Object> c = carrierObject(r, t.carrier, cart, t.products);
            d.put("carrier", c);
        } else d.put("carrier", null);
        Store.Address del = cart == null ? null : s.address(cart.id_address_delivery);
        Store.Address inv = cart == null ? null : s.address(cart.id_address_invoice);
        d.put("delivery_title", r.t("Delivery address"));
        d.put("delivery_display", del == null ? null : Account.addressDisplay(r, del));
        d.put("invoice_title", r.t("Invoice address"));
        d.put("invoice_display", inv == null ? null : Account.addressDisplay(r, inv));
        d.put("remove_invoice_address", 0);
        return d;
    }

    static Map<String, Object> cartProduct(ShopStub.Req r, Store.Product p, int ipa, int quantity, int allOfIt, int idAddress, int idCustomization) {
        Store s = r.s;
        double unit = Catalog.unitPrice(s, p, ipa, allOfIt, Catalog.cid(r));
        double base = Catalog.basePrice(p, ipa);
        Store.SpecificPrice sp = Catalog.specificPrice(s, p, ipa, allOfIt, Catalog.cid(r));
        boolean reduced = sp != null && unit < base;
        Store.Combination c = Store.combination(p, ipa);
        int minimal = Math.max(1, c != null ? c.minimal_quantity : p.minimal_quantity);
        String[] av = Catalog.availability(r, p, Catalog.stock(p, ipa));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id_product", p.id_product);
        m.put("id_product_attribute", ipa);
        m.put("id_address_delivery", idAddress);
        m.put("id_customization", idCustomization);
        m.put("name", Catalog.name(r, p));
        m.put("reference", c != null && !Util.blank(c.reference) ? c.reference : p.reference);
        m.put("attributes", c == null ? null : Catalog.designation(r, c));
        m.put("availability_display", av[0]);
        m.put("availability_status", av[1]);
        m.put("cover", Catalog.cover(r, p, ipa));
        m.put("deletable", 1);
        m.put("quantity_reducible", quantity > minimal ? 1 : 0);
        m.put("price_display_is_special", reduced ? 1 : 0);
        m.put("minimal_quantity", minimal);
        m.put("quantity", quantity);
        m.put("price_display", r.money(unit));
        m.put("old_price_display", reduced ? r.money(base) : null);
        m.put("reduction_display", reduced ? Catalog.reductionDisplay(r, sp) : null);
        m.put("total_display", r.money(Util.round2(unit * quantity)));
        m.put("text", null);
        m.put("picture", null);
        return m;
    }

    // ================================================================ addresses, carriers, summary

    static Map<String, Object> getAddresses(ShopStub.Req r) {
        if (!r.logged()) return r.fail(r.t("You must log in or create an account to continue."));
        if (r.cart == null || r.cart.lines.isEmpty()) return r.fail(r.t("Your shopping cart is empty."));
        if (r.has("allow_separated_package")) r.cart.allow_separated_package = r.yes("allow_separated_package") ? 1 : 0;
        Map<String, Object> d = Account.addressesData(r, r.cart);
        return d;
    }

    static Map<String, Object> setAddresses(ShopStub.Req r) {
        Store s = r.s;
        if (!r.logged()) return r.fail(r.t("You must log in or create an account to continue."));
        Store.Cart cart = r.cart;
        if (cart == null || cart.lines.isEmpty()) return r.fail(r.t("Your shopping cart is empty."));
        Store.Address del = s.address(r.i("id_address_delivery"));
        if (del == null || del.id_customer != r.customer.id_customer) return r.fail(r.t("Please choose a delivery address."));
        Store.Address inv = r.yes("same") ? del : s.address(r.i("id_address_invoice"));
        if (inv == null || inv.id_customer != r.customer.id_customer) return r.fail(r.t("Please choose an invoice address."));
        List<String> problems = Account.addressProblems(r, del);
        if (!problems.isEmpty()) {
            Map<String, Object> d = r.failList(problems);
            d.put("edit_address", 1);
            return d;
        }
        if (cart.id_address_delivery != del.id_address) { cart.location_set = 0; }
        cart.id_address_delivery = del.id_address;
        cart.id_address_invoice = inv.id_address;
        for (Store.CartLine l : cart.lines) l.id_address_delivery = del.id_address;
        if (r.has("message")) cart.message = r.raw("message").trim();
        boolean virtual = isVirtual(s, cart);
        if (virtual) {
            cart.id_carrier = 0;
            if (totals(r, cart).total == 0) { r.flag = 2; return paymentData(r, cart); }
            r.flag = 1;
            return cartData(r, cart);
        }
        Totals t = totals(r, cart);
        List<Object> carriers = new ArrayList<>();
        List<Store.Carrier> usable = new ArrayList<>();
        for (Store.Carrier c : s.seed.carriers) if (c.active == 1 && carrierServes(s, c, cart)) usable.add(c);
        if (cart.id_carrier != 0 && usable.stream().noneMatch(c -> c.id_carrier == cart.id_carrier)) cart.id_carrier = 0;
        if (cart.id_carrier == 0 && usable.size() == 1) cart.id_carrier = usable.get(0).id_carrier;
        for (Store.Carrier c : usable) carriers.add(carrierObject(r, c, cart, t.products));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("carriers", carriers);
        d.put("edit_address", 0);
        d.put("virtual_cart", 0);
        d.put("recyclable_pack_allowed", 1);
        d.put("recyclable", cart.recyclable);
        d.put("gift_allowed", 1);
        d.put("gift", cart.gift);
        d.put("gift_price_display", "(+" + r.money(s.seed.shop.gift_wrapping_price) + ")");
        d.put("gift_message", cart.gift_message);
        d.put("can_display_cgv", 1);
        d.put("cgv_display", r.t("<h3>Terms of service</h3><p>Orders are delivered within the times the carrier shows. You may return any product within 14 days.</p>"));
        d.put("cgv_warning", r.t("You must agree to the terms of service before continuing."));
        d.put("cart_advance_4", r.t("Continue"));
        d.put("static_top_4", null);
        d.put("static_bottom_4", null);
        return d;
    }

    static Map<String, Object> setLocation(ShopStub.Req r) {
        Store.Cart cart = r.cart;
        if (cart == null || cart.lines.isEmpty()) return r.fail(r.t("Your shopping cart is empty."));
        Store.Carrier c = r.s.carrier(r.i("id_carrier"));
        if (c == null || c.need_location != 1) return r.fail(r.t("This carrier does not need a location."));
        if (!r.has("lat") || !r.has("lng")) return r.fail(r.t("Please choose the delivery location on the map."));
        cart.location_lat = r.d("lat");
        cart.location_lng = r.d("lng");
        cart.location_set = 1;
        cart.id_carrier = c.id_carrier;
        Totals t = totals(r, cart);
        return map("carriers", list(carrierObject(r, c, cart, t.products)));
    }

    static Map<String, Object> cartSummary(ShopStub.Req r) {
        Store s = r.s;
        Store.Cart cart = r.cart;
        if (cart == null || cart.lines.isEmpty()) return r.fail(r.t("Your shopping cart is empty."));
        boolean virtual = isVirtual(s, cart);
        if (!virtual) {
            String option = r.str("delivery_option");
            Store.Carrier c = null;
            if (!Util.blank(option)) c = s.carrier(Util.toInt(option.replace(",", ""), 0));
            if (c == null && cart.id_carrier != 0 && Util.blank(option)) c = s.carrier(cart.id_carrier);
            if (c == null || !carrierServes(s, c, cart)) return r.fail(r.t("Please choose a shipping method."));
            if (cart.id_carrier != c.id_carrier) cart.location_set = 0;
            cart.id_carrier = c.id_carrier;
            String error = carrierError(r, c, cart);
            if (!error.isEmpty()) return r.fail(error);
        }
        if (r.has("recyclable")) cart.recyclable = r.yes("recyclable") ? 1 : 0;
        if (r.has("gift")) cart.gift = r.yes("gift") ? 1 : 0;
        if (r.has("gift_message")) cart.gift_message = r.raw("gift_message");
        if (totals(r, cart).total == 0) { r.flag = 2; return paymentData(r, cart); }
        r.flag = 1;
        return cartData(r, cart);
    }

    // ================================================================ payment

    static Map<String, Object> paymentMethods(ShopStub.Req r) {
        Store.Cart cart = r.cart;
        if (cart == null || cart.lines.isEmpty()) return r.fail(r.t("Your shopping cart is empty."));
        if (!r.logged()) return r.fail(r.t("You must log in or create an account to continue."));
        String option = r.str("delivery_option");
        if (!Util.blank(option)) {
            Store.Carrier c = r.s.carrier(Util.toInt(option.replace(",", ""), 0));
            if (c != null) cart.id_carrier = c.id_carrier;
        }
        return paymentData(r, cart);
    }

    static String gatewayUrl(ShopStub.Req r, Store.Order o) {
        String back = r.str("back_to_app_action");
        return r.url("/gateway/pay?id_order=" + o.id_order + "&id_cart=" + o.id_cart + "&amount=" + o.total_paid
                + (Util.blank(back) ? "" : "&back_to_app_action=" + java.net.URLEncoder.encode(back, java.nio.charset.StandardCharsets.UTF_8)));
    }

    static Map<String, Object> paymentData(ShopStub.Req r, Store.Cart cart) {
        Store s = r.s;
        Totals t = totals(r, cart);
        List<Object> payments = new ArrayList<>();
        for (Store.PaymentModule m : s.seed.payment_modules) {
            Map<String, Object> pm = map("text", r.l(m.name), "description", r.l(m.description), "module", m.module,
                    "button", r.l(m.button), "url", null, "img", r.url(m.img), "free", 0, "is_internal", 0);
            switch (m.kind) {
                case "free":
                    if (t.total != 0) continue;
                    pm.put("free", 1);
                    break;
                case "internal":
                    if (t.total == 0 || t.virtual) continue;
                    pm.put("is_internal", 1);
                    break;
                case "wallet":
                    if (t.total == 0 || r.customer == null || r.customer.wallet_balance <= 0 || rechargesWallet(s, cart)) continue;
                    pm.put("is_internal", 1);
                    pm.put("text", r.l(m.name) + " (" + r.money(r.customer.wallet_balance) + ")");
                    break;
                case "gateway": {
                    if (t.total == 0) continue;
                    Store.Order o = pendingOrder(r, cart, m);
                    pm.put("url", gatewayUrl(r, o));
                    break;
                }
                default: continue;
            }
            payments.add(pm);
        }
        return map("payments", payments, "payment_type", 0, "payment_top", r.tf("Total to pay: %s. Please choose your payment method:", r.money(t.total)),
                "static_top_5", null, "static_bottom_5", null);
    }

    /** The gateway takes an order made beforehand, awaiting its payment (one per cart, kept up to date with the cart). */
    static Store.Order pendingOrder(ShopStub.Req r, Store.Cart cart, Store.PaymentModule m) {
        Store.Order o = r.s.orderOfCart(cart.id_cart);
        if (o != null && o.current_state != STATE_AWAITING_PAYMENT) return o;
        return makeOrder(r, cart, m, STATE_AWAITING_PAYMENT);
    }

    /** A cart buying wallet credit is not paid from the wallet. */
    static boolean rechargesWallet(Store s, Store.Cart cart) {
        for (Store.CartLine l : cart.lines) {
            Store.Product p = s.product(l.id_product);
            if (p != null && s.seed.wallet_category > 0 && p.categories.contains(s.seed.wallet_category)) return true;
        }
        return false;
    }

    static Map<String, Object> freeOrder(ShopStub.Req r) {
        Store.Cart cart = r.cart;
        if (cart == null || cart.lines.isEmpty()) return r.fail(r.t("Your shopping cart is empty."));
        if (!r.logged()) return r.fail(r.t("You must log in or create an account to continue."));
        if (totals(r, cart).total != 0) return r.fail(r.t("This order is not free."));
        String problem = stockProblem(r, cart);
        if (problem != null) return r.fail(problem);
        Store.Order o = placeOrder(r, cart, r.s.payment("free_order"), STATE_PAID);
        return map("message", r.tf("Your order %s has been placed.", o.reference), "id_order", o.id_order);
    }

    static Map<String, Object> internalPayment(ShopStub.Req r) {
        Store s = r.s;
        Store.Cart cart = r.cart;
        if (cart == null || cart.lines.isEmpty()) return r.fail(r.t("Your shopping cart is empty."));
        if (!r.logged()) return r.fail(r.t("You must log in or create an account to continue."));
        Store.PaymentModule m = s.payment(r.str("module_name"));
        if (m == null || !("internal".equals(m.kind) || "wallet".equals(m.kind))) return r.fail(r.t("This payment method is not available."));
        Totals t = totals(r, cart);
        if (t.total == 0) return r.fail(r.t("This order is free: use the free order."));
        String problem = stockProblem(r, cart);
        if (problem != null) return r.fail(problem);
        if ("internal".equals(m.kind)) {
            if (t.virtual) return r.fail(r.t("This payment method is not available."));
            Store.Order o = placeOrder(r, cart, m, STATE_COD);
            return map("message", r.tf("Your order %s has been placed. You pay %s on delivery.", o.reference, r.money(o.total_paid)), "id_order", o.id_order);
        }
        // the wallet: all of it, or the part the balance covers (a partial payment)
        if (rechargesWallet(s, cart)) return r.fail(r.t("This payment method is not available."));
        Store.Customer c = r.customer;
        if (c.wallet_balance <= 0) return r.fail(r.t("Your wallet is empty."));
        if (c.wallet_balance >= t.total) {
            double paid = t.total;
            Store.Order o = placeOrder(r, cart, m, STATE_PAID);
            c.wallet_balance = Util.round2(c.wallet_balance - paid);
            Modules.walletActivity(s, c.id_customer, "order", -paid, o.id_order, 0, 0);
            return map("message", r.tf("Your order %s has been paid from your wallet.", o.reference), "id_order", o.id_order);
        }
        double part = c.wallet_balance;
        c.wallet_balance = 0;
        cart.wallet_partial = Util.round2(cart.wallet_partial + part);
        int idPartial = 1 + s.seed.wallet_activities.stream().mapToInt(a -> a.id_partial).max().orElse(0);
        Modules.walletActivity(s, c.id_customer, "partial", -part, 0, cart.id_cart, idPartial);
        return r.fail(r.tf("Your wallet paid %s of this order. Please pay the remaining %s with another payment method.",
                r.money(part), r.money(Util.round2(t.total - part))));
    }

    static String stockProblem(ShopStub.Req r, Store.Cart cart) {
        for (Store.CartLine l : cart.lines) {
            Store.Product p = r.s.product(l.id_product);
            if (p == null) return r.t("A product in your cart is no longer available.");
            if (p.out_of_stock == 0 && quantityOf(cart, l.id_product, l.id_product_attribute) > Catalog.stock(p, l.id_product_attribute))
                return r.tf("%s is no longer in stock in that quantity.", Catalog.name(r, p));
        }
        return null;
    }

    /** OrderCore.OrderExistsResponse: data is a bare 1 when the cart became a valid (paid or accepted) order, else 0. */
    static Map<String, Object> orderExists(ShopStub.Req r) {
        Store.Order o = r.s.orderOfCart(r.i("id_cart"));
        boolean mine = o != null && (r.customer == null ? o.id_customer == 0 : o.id_customer == r.customer.id_customer);
        r.bare = mine && validState(o) ? 1 : 0;
        return null;
    }

    // ================================================================ orders

    /** An order from the cart in the given state; a valid (not awaiting payment) order closes the cart. */
    static Store.Order placeOrder(ShopStub.Req r, Store.Cart cart, Store.PaymentModule m, int state) {
        Store.Order o = makeOrder(r, cart, m, state);
        validate(r.s, o);
        r.cart = null;
        return o;
    }

    static Store.Order makeOrder(ShopStub.Req r, Store.Cart cart, Store.PaymentModule m, int state) {
        Store s = r.s;
        Totals t = totals(r, cart);
        Store.Order o = new Store.Order();
        // an order awaiting the gateway's payment for this cart is replaced, under the same id and reference
        Store.Order pending = s.orderOfCart(cart.id_cart);
        if (pending != null && pending.current_state == STATE_AWAITING_PAYMENT) {
            s.seed.orders.remove(pending);
            o.id_order = pending.id_order;
            o.reference = pending.reference;
        } else {
            o.id_order = s.nextOrder++;
            o.reference = reference(o.id_order);
        }
        o.id_customer = r.customer == null ? cart.id_customer : r.customer.id_customer;
        o.id_cart = cart.id_cart;
        o.id_carrier = t.virtual ? 0 : cart.id_carrier;
        o.id_address_delivery = cart.id_address_delivery;
        o.id_address_invoice = cart.id_address_invoice;
        o.id_currency = r.cur.id_currency;
        o.id_lang = r.lang.id_lang;
        o.current_state = state;
        o.payment = m == null ? "" : r.l(m.name);
        o.module = m == null ? "" : m.module;
        o.date_add = Util.now(s);
        o.total_products = t.products;
        o.total_products_tax_excl = t.productsTaxExcl;
        o.total_shipping = t.shipping;
        o.total_wrapping = t.wrapping;
        o.total_discounts = t.discounts;
        o.wallet_used = t.walletPartial;
        o.total_paid = t.total;
        o.gift = cart.gift;
        o.gift_message = cart.gift_message;
        o.recyclable = cart.recyclable;
        for (RuleValue v : t.rules) { o.discounts.add(v.rule.code); o.discount_values.add(v.value); }
        if (t.walletPartial > 0) { o.discounts.add("WALLET"); o.discount_values.add(t.walletPartial); }
        for (Store.CartLine l : cart.lines) {
            Store.Product p = s.product(l.id_product);
            if (p == null) continue;
            Store.OrderLine ol = new Store.OrderLine();
            ol.id_product = l.id_product;
            ol.id_product_attribute = l.id_product_attribute;
            ol.id_customization = l.id_customization;
            ol.quantity = l.quantity;
            Store.Combination c = Store.combination(p, l.id_product_attribute);
            ol.name = Catalog.name(r, p) + (c == null ? "" : " - " + Catalog.designation(r, c));
            ol.reference = c != null && !Util.blank(c.reference) ? c.reference : p.reference;
            int q = quantityOf(cart, l.id_product, l.id_product_attribute);
            ol.unit_price = Catalog.unitPrice(s, p, l.id_product_attribute, q, o.id_customer);
            ol.unit_price_tax_excl = Util.round2(ol.unit_price / Catalog.taxFactor(p));
            Store.Customization cu = s.customizations.get(l.id_customization);
            if (cu != null) ol.customization.addAll(cu.values);
            o.lines.add(ol);
        }
        Store.History h = new Store.History();
        h.id_order_state = state;
        h.date_add = o.date_add;
        o.history.add(h);
        if (!Util.blank(cart.message)) {
            Store.Message msg = new Store.Message();
            msg.id_message = s.nextMessage++;
            msg.name = r.customer == null ? "" : Account.display(r.customer);
            msg.message = cart.message;
            msg.date_add = o.date_add;
            o.messages.add(msg);
        }
        o.loyalty_points = Modules.pointsFor(s, t.products - t.discounts);
        o.loyalty_state = 1;
        s.seed.orders.add(o);
        return o;
    }

    /** The order is taken for good: stock, sales, voucher uses, loyalty, wallet credit; the cart is closed. */
    static void validate(Store s, Store.Order o) {
        Store.Cart cart = s.cart(o.id_cart);
        if (cart != null) cart.ordered = 1;
        for (Store.OrderLine l : o.lines) {
            Store.Product p = s.product(l.id_product);
            if (p == null) continue;
            Store.Combination c = Store.combination(p, l.id_product_attribute);
            if (c != null) c.quantity -= l.quantity; else p.quantity -= l.quantity;
            p.sales += l.quantity;
        }
        for (String code : o.discounts) {
            Store.CartRule rule = s.ruleByCode(code);
            if (rule != null) s.ruleUses.merge(rule.id_cart_rule, 1, Integer::sum);
        }
        // a partial wallet payment of this cart is now spent
        for (Store.WalletActivity a : s.seed.wallet_activities)
            if ("partial".equals(a.kind) && a.id_cart == o.id_cart && a.id_order == 0) { a.id_order = o.id_order; a.kind = "order"; }
        Store.OrderState st = s.orderState(o.current_state);
        boolean paid = st != null && st.paid == 1;
        o.loyalty_state = paid ? 2 : 1;
        if (paid) credit(s, o);
        Modules.referralOrder(s, o);
    }

    /** Wallet recharge products credit the customer's wallet once the order is paid. */
    static void credit(Store s, Store.Order o) {
        if (s.seed.wallet_category <= 0) return;
        Store.Customer c = s.customer(o.id_customer);
        if (c == null) return;
        for (Store.OrderLine l : o.lines) {
            Store.Product p = s.product(l.id_product);
            if (p != null && p.categories.contains(s.seed.wallet_category)) {
                double amount = Util.round2(l.unit_price * l.quantity);
                c.wallet_balance = Util.round2(c.wallet_balance + amount);
                Modules.walletActivity(s, c.id_customer, "recharge", amount, o.id_order, 0, 0);
            }
        }
    }

    /** The payment gateway's confirmation (tests call it through ShopStub.markOrderPaid). */
    static boolean markPaid(Store s, int idOrder) {
        Store.Order o = s.order(idOrder);
        if (o == null || o.current_state != STATE_AWAITING_PAYMENT) return false;
        o.current_state = STATE_PAID;
        Store.History h = new Store.History();
        h.id_order_state = STATE_PAID;
        h.date_add = Util.now(s);
        o.history.add(h);
        validate(s, o);
        return true;
    }

    static String reference(int id) {
        StringBuilder b = new StringBuilder();
        long x = id * 2654435761L + 12345;
        for (int i = 0; i < 9; i++) { b.append((char) ('A' + (int) (Math.abs(x) % 26))); x = x / 26 + (x % 7) * 1000003L; }
        return b.toString();
    }

    static boolean validState(Store.Order o) { return o.current_state != STATE_AWAITING_PAYMENT && o.current_state != STATE_CANCELED; }

    static String contrast(String hex) {
        try {
            int c = Integer.parseInt(hex.replace("#", ""), 16);
            double lum = 0.299 * ((c >> 16) & 255) + 0.587 * ((c >> 8) & 255) + 0.114 * (c & 255);
            return lum > 150 ? "#212121" : "#FFFFFF";
        } catch (RuntimeException e) { return "#FFFFFF"; }
    }

    static Map<String, Object> orders(ShopStub.Req r, boolean gatewayOnly) {
        if (!r.logged()) return r.fail(r.t("You must log in to see your orders."));
        List<Object> list = new ArrayList<>();
        for (Store.Order o : r.s.ordersOf(r.customer.id_customer)) {
            if (gatewayOnly && !"iprestapayment".equals(o.module)) continue;
            Store.OrderState st = r.s.orderState(o.current_state);
            Store.Currency cur = r.s.currency(o.id_currency);
            list.add(map("id_order", o.id_order, "reference", o.reference, "date_add_display", Util.showDate(o.date_add, true),
                    "total_paid_display", Util.money(o.total_paid, cur == null ? r.cur : cur), "payment", o.payment,
                    "state", st == null ? "" : r.l(st.name), "state_color_bg", st == null ? "#9E9E9E" : st.color,
                    "state_color_fg", st == null ? "#FFFFFF" : contrast(st.color), "reordering_allowed", 1));
        }
        return map("orders", list, "message", list.isEmpty() ? (gatewayOnly ? r.t("You have no online payments.") : r.t("You have no orders.")) : null);
    }

    static Store.Order customerOrder(ShopStub.Req r, int idOrder) {
        Store.Order o = r.s.order(idOrder);
        if (o == null || r.customer == null || o.id_customer != r.customer.id_customer) return null;
        return o;
    }

    static Map<String, Object> orderDetail(ShopStub.Req r) {
        Store s = r.s;
        if (!r.logged()) return r.fail(r.t("You must log in to see your orders."));
        Store.Order o = customerOrder(r, r.i("id_order"));
        if (o == null) return r.fail(r.t("This order cannot be found."));
        Store.Currency cur = s.currency(o.id_currency) == null ? r.cur : s.currency(o.id_currency);
        Store.OrderState st = s.orderState(o.current_state);
        Store.Carrier carrier = s.carrier(o.id_carrier);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id_order", o.id_order);
        d.put("reference", o.reference);
        d.put("date_add_display", Util.showDate(o.date_add, true));
        d.put("carrier", carrier == null ? "" : carrier.name);
        d.put("payment", o.payment);
        d.put("recyclable", o.recyclable == 1 ? r.t("You have given permission to receive your order in recycled packaging.") : "");
        d.put("gift_display", o.gift == 1 ? r.t("You have requested gift wrapping for this order.")
                + (Util.blank(o.gift_message) ? "" : "\n" + r.t("Message") + ": " + o.gift_message) : "");
        boolean paid = st != null && st.paid == 1;
        d.put("has_invoice", paid ? 1 : 0);
        d.put("invoice_url", paid ? r.url("/file/invoice-" + o.reference + ".pdf") : null);
        d.put("followup_text", Util.blank(o.tracking_number) ? null : r.t("Track my parcel"));
        d.put("followup_url", Util.blank(o.tracking_number) ? null : "https://tracking.example.com/?n=" + o.tracking_number);
        d.put("reordering_allowed", 1);
        d.put("has_return", o.lines.stream().anyMatch(l -> l.returned > 0) ? 1 : 0);
        d.put("history_title", r.t("Follow your order's status step-by-step"));
        List<Object> history = new ArrayList<>();
        for (int i = o.history.size() - 1; i >= 0; i--) {
            Store.History h = o.history.get(i);
            Store.OrderState hs = s.orderState(h.id_order_state);
            history.add(map("state", hs == null ? "" : r.l(hs.name), "state_color_bg", hs == null ? "#9E9E9E" : hs.color,
                    "state_color_fg", hs == null ? "#FFFFFF" : contrast(hs.color), "date_add_display", Util.showDate(h.date_add, true)));
        }
        d.put("history", history);
        Store.Address del = s.address(o.id_address_delivery), inv = s.address(o.id_address_invoice);
        if (del == null) for (Store.Address a : s.seed.addresses) if (a.id_address == o.id_address_delivery) del = a;
        if (inv == null) for (Store.Address a : s.seed.addresses) if (a.id_address == o.id_address_invoice) inv = a;
        d.put("address_delivery_title", r.t("Delivery address"));
        d.put("address_delivery_display", del == null ? "" : Account.addressDisplay(r, del));
        d.put("address_invoice_title", r.t("Invoice address"));
        d.put("address_invoice_display", inv == null ? "" : Account.addressDisplay(r, inv));
        if (o.current_state == STATE_AWAITING_PAYMENT && "iprestapayment".equals(o.module)) {
            Store.PaymentModule m = s.payment(o.module);
            d.put("checkout_data", map("message", r.t("This order is not paid yet. You can pay it now:"), "payment_type", 0,
                    "payments", list(map("url", gatewayUrl(r, o), "text", m == null ? o.payment : r.l(m.name), "img", m == null ? null : r.url(m.img),
                            "module", o.module, "description", null, "button", null, "free", 0, "is_internal", 0)),
                    "payment_top", null, "static_top_5", null, "static_bottom_5", null));
        } else d.put("checkout_data", null);
        List<Object> products = new ArrayList<>();
        List<String> done = new ArrayList<>();
        for (Store.OrderLine l : o.lines) {
            String key = l.id_product + "-" + l.id_product_attribute;
            if (done.contains(key)) continue;
            done.add(key);
            int qty = 0, customQty = 0;
            double customTotal = 0, unit = l.unit_price;
            List<Object> customs = new ArrayList<>();
            int returned = 0;
            String name = l.name, ref = l.reference;
            for (Store.OrderLine x : o.lines) {
                if (!(x.id_product + "-" + x.id_product_attribute).equals(key)) continue;
                qty += x.quantity;
                returned += x.returned;
                if (!x.customization.isEmpty()) {
                    customQty += x.quantity;
                    customTotal += x.unit_price * x.quantity;
                    List<Object> texts = new ArrayList<>(), pics = new ArrayList<>();
                    for (Store.CustomValue v : x.customization) {
                        Map<String, Object> f = map("id_customization_field", v.id_customization_field, "name", v.name, "type", v.type, "required", 0,
                                "value", v.type == 1 ? v.value : null, "url", v.type == 0 ? r.url(v.value) : null);
                        (v.type == 1 ? texts : pics).add(f);
                    }
                    customs.add(map("quantity", x.quantity, "text", texts, "picture", pics));
                }
            }
            Store.Product p = s.product(l.id_product);
            products.add(map("id_product", l.id_product, "name", name, "reference", ref, "price_display", Util.money(unit, cur),
                    "total_display", Util.money(Util.round2(unit * (qty - customQty)), cur),
                    "download_url", p != null && p.is_virtual == 1 && paid ? r.url("/file/download-" + o.reference + "-" + l.id_product) : null,
                    "product_quantity", qty, "returned_quantity", returned, "customization_total_quantity", customQty,
                    "customization_total_display", Util.money(Util.round2(customTotal), cur), "customization", customs));
        }
        d.put("products", products);
        List<Object> discounts = new ArrayList<>();
        for (int i = 0; i < o.discounts.size(); i++) {
            String code = o.discounts.get(i);
            Store.CartRule rule = s.ruleByCode(code);
            double v = i < o.discount_values.size() ? o.discount_values.get(i) : 0;
            discounts.add(map("name", "WALLET".equals(code) ? r.t("Paid from your wallet") : rule == null ? code : r.l(rule.name), "value", "-" + Util.money(v, cur)));
        }
        d.put("discounts", discounts);
        d.put("total_products_label", r.t("Total products"));
        d.put("total_products_display", Util.money(o.total_products, cur));
        d.put("total_products_no_tax_label", r.t("Total products (tax excl.)"));
        d.put("total_products_no_tax_display", Util.money(o.total_products_tax_excl, cur));
        d.put("total_discounts_label", r.t("Total vouchers"));
        d.put("total_discounts_display", o.total_discounts + o.wallet_used > 0 ? "-" + Util.money(o.total_discounts + o.wallet_used, cur) : "");
        d.put("total_wrapping_label", r.t("Total gift wrapping"));
        d.put("total_wrapping_display", o.total_wrapping > 0 ? Util.money(o.total_wrapping, cur) : "");
        d.put("total_shipping_label", r.t("Total shipping"));
        d.put("total_shipping_display", o.total_shipping == 0 ? r.t("Free") : Util.money(o.total_shipping, cur));
        d.put("total_price_label", r.t("Total"));
        d.put("total_price_display", Util.money(o.total_paid, cur));
        List<Object> shipping = new ArrayList<>();
        if (carrier != null) {
            double weight = 0;
            for (Store.OrderLine l : o.lines) { Store.Product p = s.product(l.id_product); if (p != null) weight += p.weight * l.quantity; }
            shipping.add(map("carrier_name", carrier.name, "date_add_display", Util.showDate(o.date_add, false),
                    "weight_display", String.format(Locale.US, "%.2f kg", weight),
                    "shipping_cost_display", o.total_shipping == 0 ? r.t("Free") : Util.money(o.total_shipping, cur),
                    "tracking_number", o.tracking_number, "tracking_url", Util.blank(o.tracking_number) ? null : "https://tracking.example.com/?n=" + o.tracking_number));
        }
        d.put("carriers", shipping);
        List<Object> messages = new ArrayList<>();
        for (Store.Message m : o.messages) messages.add(messageObject(r, m));
        d.put("messages", messages);
        return d;
    }

    static Map<String, Object> messageObject(ShopStub.Req r, Store.Message m) {
        return map("name", m.name, "date_add_display", Util.showDate(m.date_add, true), "message", m.message);
    }

    static Map<String, Object> reorder(ShopStub.Req r) {
        Store s = r.s;
        if (!r.logged()) return r.fail(r.t("You must log in to see your orders."));
        Store.Order o = customerOrder(r, r.i("id_order"));
        if (o == null) return r.fail(r.t("This order cannot be found."));
        Store.Cart cart = ensureCart(r);
        List<String> skipped = new ArrayList<>();
        for (Store.OrderLine l : o.lines) {
            Store.Product p = s.product(l.id_product);
            if (p == null || (!p.combinations.isEmpty() && Store.combination(p, l.id_product_attribute) == null)) { skipped.add(l.name); continue; }
            int have = quantityOf(cart, l.id_product, l.id_product_attribute);
            int stock = Catalog.stock(p, l.id_product_attribute);
            int q = l.quantity;
            if (p.out_of_stock == 0) q = Math.min(q, stock - have);
            if (q <= 0) { skipped.add(l.name); continue; }
            int idCustomization = 0;
            if (!l.customization.isEmpty()) {
                Store.Customization c = new Store.Customization();
                c.id_customization = s.nextCustomization++;
                c.id_product = l.id_product;
                c.id_product_attribute = l.id_product_attribute;
                c.values.addAll(l.customization);
                s.customizations.put(c.id_customization, c);
                idCustomization = c.id_customization;
            }
            Store.CartLine cl = line(cart, l.id_product, l.id_product_attribute, idCustomization);
            if (cl == null) {
                cl = new Store.CartLine();
                cl.id_product = l.id_product;
                cl.id_product_attribute = l.id_product_attribute;
                cl.id_customization = idCustomization;
                cl.id_address_delivery = cart.id_address_delivery;
                cl.date_add = Util.now(s);
                cart.lines.add(cl);
            }
            cl.quantity += q;
        }
        Map<String, Object> d = cartData(r, cart);
        if (!skipped.isEmpty()) {
            @SuppressWarnings("unchecked") List<String> w = (List<String>) d.get("warnings");
            for (String n : skipped) w.add(r.tf("%s could not be added again: it is no longer available.", n));
        }
        return d;
    }

    static Map<String, Object> addMessage(ShopStub.Req r) {
        Store s = r.s;
        if (!r.logged()) return r.fail(r.t("You must log in to see your orders."));
        Store.Order o = customerOrder(r, r.i("id_order"));
        if (o == null) return r.fail(r.t("This order cannot be found."));
        String text = r.raw("message");
        if (Util.blank(text)) return r.fail(r.t("The message cannot be blank."));
        int idProduct = r.i("id_product");
        if (idProduct > 0 && o.lines.stream().noneMatch(l -> l.id_product == idProduct)) return r.fail(r.t("This product is not in the order."));
        Store.Message m = new Store.Message();
        m.id_message = s.nextMessage++;
        m.id_product = idProduct;
        m.name = Account.display(r.customer);
        m.message = text.trim();
        m.date_add = Util.now(s);
        o.messages.add(m);
        return map("message", r.t("Message successfully sent"), "added_message", messageObject(r, m));
    }
}
