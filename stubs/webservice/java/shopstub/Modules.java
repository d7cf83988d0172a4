// Part of the stand-in for the shop's web service (stubs/webservice): the shop's modules - wish list,
// stock alerts, product reviews (votes, reports, replies), saved carts, the wallet (prepayment),
// referral by phone and loyalty points.
package shopstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static shopstub.Util.map;

final class Modules {
    private Modules() {}

    static void register(ShopStub stub) {
        stub.actions.put("add_wish_product", r -> wish(r, true));
        stub.actions.put("remove_wish_product", r -> wish(r, false));
        stub.actions.put("get_wish_products", Modules::wishProducts);
        stub.actions.put("add_alert", Modules::addAlert);
        stub.actions.put("remove_alert", Modules::removeAlert);
        stub.actions.put("get_alerts", Modules::alerts);
        stub.actions.put("get_product_comments", Modules::comments);
        stub.actions.put("add_product_comments", Modules::addComment);
        stub.actions.put("vote_product_comments", Modules::vote);
        stub.actions.put("report_product_comments", Modules::report);
        stub.actions.put("get_keyuppsavedcarts", Modules::savedCarts);
        stub.actions.put("get_invoice_keyuppsavedcarts", Modules::savedCart);
        stub.actions.put("load_keyuppsavedcarts", Modules::loadSavedCart);
        stub.actions.put("delete_keyuppsavedcarts", Modules::deleteSavedCart);
        stub.actions.put("get_prepayment", Modules::wallet);
        stub.actions.put("pay_prepayment", Modules::payPartial);
        stub.actions.put("cancel_prepayment", Modules::cancelPartial);
        stub.actions.put("get_referralbyphone", Modules::referral);
        stub.actions.put("resend_referralbyphone", Modules::resendInvitation);
        stub.actions.put("add_referralbyphone", Modules::invite);
        stub.actions.put("get_loyalty", Modules::loyalty);
    }

    // ================================================================ wish list

    static boolean mine(ShopStub.Req r, Store.Wish w) {
        return r.customer != null ? w.id_customer == r.customer.id_customer : w.id_customer == 0 && w.id_guest == r.guest.id_guest;
    }

    static List<Integer> likedIds(ShopStub.Req r, int idProduct) {
        List<Integer> out = new ArrayList<>();
        for (Store.Wish w : r.s.wishes) if (w.id_product == idProduct && mine(r, w)) out.add(w.id_product_attribute);
        return out;
    }

    static Map<String, Object> wish(ShopStub.Req r, boolean add) {
        Store s = r.s;
        Store.Product p = s.product(r.i("id_product"));
        if (p == null) return r.fail(r.t("This product does not exist."));
        int ipa = r.i("id_product_attribute");
        if (ipa != 0 && Store.combination(p, ipa) == null) return r.fail(r.t("Product does not exist with the selected options."));
        Store.Wish found = null;
        for (Store.Wish w : s.wishes) if (w.id_product == p.id_product && w.id_product_attribute == ipa && mine(r, w)) found = w;
        if (add) {
            if (found != null) return r.fail(r.t("This product is already in your wish list."));
            Store.Wish w = new Store.Wish();
            w.id_customer = r.customer == null ? 0 : r.customer.id_customer;
            w.id_guest = r.guest.id_guest;
            w.id_product = p.id_product;
            w.id_product_attribute = ipa;
            s.wishes.add(w);
            return map("id_product_attribute", ipa, "message", r.t("Added to your wish list."));
        }
        if (found == null) return r.fail(r.t("This product is not in your wish list."));
        s.wishes.remove(found);
        return map("id_product_attribute", ipa, "message", r.t("Removed from your wish list."));
    }

    static Map<String, Object> wishProducts(ShopStub.Req r) {
        List<Object> items = new ArrayList<>();
        for (Store.Wish w : r.s.wishes) {
            if (!mine(r, w)) continue;
            Store.Product p = r.s.product(w.id_product);
            if (p != null) items.add(Catalog.item(r, p, w.id_product_attribute == 0 ? -1 : w.id_product_attribute));
        }
        return map("products", items, "empty_message", r.t("Your wish list is empty."));
    }

    // ================================================================ stock alerts

    static boolean mine(ShopStub.Req r, Store.Alert a) {
        if (r.customer != null) return a.id_customer == r.customer.id_customer;
        String fb = r.str("firebase_id"), em = r.str("email_or_mobile");
        return a.id_customer == 0 && (!Util.blank(fb) && fb.equals(a.firebase_id) || !Util.blank(em) && em.equalsIgnoreCase(a.email));
    }

    static List<Integer> alertedIds(ShopStub.Req r, int idProduct) {
        List<Integer> out = new ArrayList<>();
        for (Store.Alert a : r.s.alerts) if (a.id_product == idProduct && mine(r, a)) out.add(a.id_product_attribute);
        return out;
    }

    static Map<String, Object> addAlert(ShopStub.Req r) {
        Store s = r.s;
        Store.Product p = s.product(r.i("id_product"));
        if (p == null) return r.fail(r.t("This product does not exist."));
        int ipa = r.i("id_product_attribute");
        if (ipa != 0 && Store.combination(p, ipa) == null) return r.fail(r.t("Product does not exist with the selected options."));
        String email = null;
        if (r.customer == null) {
            email = r.str("email_or_mobile");
            if (Util.blank(email) || Account.split(email) == null) return r.fail(r.t("Please enter a valid email or mobile."));
        }
        if (Catalog.stock(p, ipa) > 0 || p.out_of_stock == 1) return r.fail(r.t("This product is available: no alert is needed."));
        for (Store.Alert a : s.alerts)
            if (a.id_product == p.id_product && a.id_product_attribute == ipa && (mine(r, a) || email != null && email.equalsIgnoreCase(a.email)))
                return r.fail(r.t("You already have an alert for this product."));
        Store.Alert a = new Store.Alert();
        a.id_customer = r.customer == null ? 0 : r.customer.id_customer;
        a.email = r.customer == null ? email : Account.identity(r.customer);
        a.firebase_id = r.str("firebase_id");
        a.id_product = p.id_product;
        a.id_product_attribute = ipa;
        s.alerts.add(a);
        return map("id_product_attribute", ipa, "message", r.tf("We will let you know at %s when this product is back in stock.", a.email));
    }

    static Map<String, Object> removeAlert(ShopStub.Req r) {
        int idp = r.i("id_product"), ipa = r.i("id_product_attribute");
        Store.Alert found = null;
        for (Store.Alert a : r.s.alerts) if (a.id_product == idp && a.id_product_attribute == ipa && mine(r, a)) found = a;
        if (found == null) return r.fail(r.t("You have no alert for this product."));
        r.s.alerts.remove(found);
        return map("id_product_attribute", ipa, "message", r.t("Your alert has been removed."));
    }

    static Map<String, Object> alerts(ShopStub.Req r) {
        if (!r.logged()) return r.fail(r.t("You must log in to see your alerts."));
        List<Object> items = new ArrayList<>();
        for (Store.Alert a : r.s.alerts) {
            if (!mine(r, a)) continue;
            Store.Product p = r.s.product(a.id_product);
            if (p == null) continue;
            Map<String, Object> item = Catalog.item(r, p, a.id_product_attribute == 0 ? -1 : a.id_product_attribute);
            Store.Combination c = Store.combination(p, a.id_product_attribute);
            if (c != null) item.put("name", Catalog.name(r, p) + " (" + Catalog.designation(r, c) + ")");
            items.add(item);
        }
        return map("products", items, "empty_message", r.t("You have no product alerts."));
    }

    // ================================================================ reviews

    static List<Store.Review> visibleReviews(Store s, int idProduct, int idCustomer) {
        List<Store.Review> out = new ArrayList<>();
        for (Store.Review v : s.seed.reviews)
            if (v.id_product == idProduct && v.deleted == 0 && (v.validated == 1 || idCustomer != 0 && v.id_customer == idCustomer)) out.add(v);
        return out;
    }

    static double average(List<Store.Review> reviews) {
        double sum = 0;
        int n = 0;
        for (Store.Review v : reviews) if (v.id_parent == 0 && v.validated == 1) { sum += v.grade; n++; }
        return n == 0 ? 0 : Util.round(sum / n, 1);
    }

    static String voter(ShopStub.Req r) { return r.customer != null ? "c" + r.customer.id_customer : "g" + r.guest.id_guest; }

    static boolean own(ShopStub.Req r, Store.Review v) { return r.customer != null && v.id_customer == r.customer.id_customer; }

    /** "Reply to <author>" on a reply, null on a review. */
    static String replyTo(ShopStub.Req r, Store.Review v) {
        if (v.id_parent == 0) return null;
        Store.Review parent = r.s.review(v.id_parent);
        return parent == null ? null : r.t("Reply to") + " " + parent.customer_name;
    }

    static Map<String, Object> commentObject(ShopStub.Req r, Store.Review v) {
        String who = voter(r);
        boolean voted = v.voters_up.contains(who) || v.voters_down.contains(who);
        return map("id_product_comment", v.id_product_comment, "id_parent", v.id_parent, "level", v.id_parent == 0 ? 0 : 1,
                "grade", (float) v.grade, "title", v.title, "content", v.content, "name", v.customer_name,
                "reply", replyTo(r, v), "date_add_display", Util.showDate(v.date_add, false),
                "vote_up_display", r.tf("Useful (%d)", v.voters_up.size()), "vote_down_display", r.tf("Not useful (%d)", v.voters_down.size()),
                "can_report", !own(r, v) && !v.reporters.contains(who) ? 1 : 0,
                "can_vote", !own(r, v) && !voted && v.id_parent == 0 ? 1 : 0,
                "can_reply", v.id_parent == 0 ? 1 : 0);
    }

    /** Whether this visitor may write a review, and the warning when not. */
    static String addWarning(ShopStub.Req r, int idProduct) {
        if (r.customer == null) return null;
        for (Store.Review v : r.s.seed.reviews)
            if (v.id_product == idProduct && v.id_parent == 0 && v.deleted == 0 && v.id_customer == r.customer.id_customer)
                return r.t("You have already written a review of this product.");
        return null;
    }

    static String info(ShopStub.Req r, List<Store.Review> reviews) {
        long n = reviews.stream().filter(v -> v.id_parent == 0 && v.validated == 1).count();
        if (n == 0) return "";
        return n == 1 ? r.tf("Average grade %.1f / 5 from 1 review", average(reviews)) : r.tf("Average grade %.1f / 5 from %d reviews", average(reviews), n);
    }

    static Map<String, Object> comments(ShopStub.Req r) {
        Store s = r.s;
        Store.Product p = s.product(r.i("id_product"));
        if (p == null) return r.fail(r.t("This product does not exist."));
        int idc = Catalog.cid(r);
        List<Store.Review> reviews = visibleReviews(s, p.id_product, idc);
        List<Store.Review> parents = new ArrayList<>();
        for (Store.Review v : reviews) if (v.id_parent == 0) parents.add(v);
        parents.sort(Comparator.comparing((Store.Review v) -> v.date_add).reversed());
        List<Object> list = new ArrayList<>();
        for (Store.Review v : parents) {
            list.add(commentObject(r, v));
            reviews.stream().filter(x -> x.id_parent == v.id_product_comment).sorted(Comparator.comparing(x -> x.date_add))
                    .forEach(x -> list.add(commentObject(r, x)));
        }
        List<Object> criteria = new ArrayList<>();
        for (Store.Criterion c : s.seed.review_criteria) criteria.add(map("id_product_comment_criterion", c.id_product_comment_criterion, "name", r.l(c.name)));
        String warning = addWarning(r, p.id_product);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id_product", p.id_product);
        d.put("id_product_comment", 0);
        d.put("total", parents.size());
        d.put("averageTotal", (float) average(reviews));
        d.put("info", info(r, reviews));
        d.put("logged", r.logged() ? 1 : 0);
        d.put("need_title", 1);
        d.put("can_add_comment", warning == null ? 1 : 0);
        d.put("add_warning", warning);
        d.put("button_add_style", 2);
        d.put("empty_message", r.t("No customer reviews for the moment."));
        d.put("empty_action", r.t("Be the first to write your review!"));
        d.put("empty_color", "#E0E0E0");
        d.put("fill_color", "#FFB300");
        d.put("order_way", "desc");
        d.put("default_criterion_value", 5);
        d.put("reward_message", null);
        d.put("report_text", r.t("Report abuse"));
        d.put("report_confirmation_text", r.t("Are you sure that you want to report this comment?"));
        d.put("report_fg", "#FFFFFF");
        d.put("report_bg", "#C62828");
        d.put("reply_text", r.t("Reply"));
        d.put("reply_fg", "#FFFFFF");
        d.put("reply_bg", "#283593");
        d.put("reply_to", null);
        d.put("vote_up_bg", "#2E7D32");
        d.put("vote_up_fg", "#FFFFFF");
        d.put("vote_down_bg", "#ECEFF1");
        d.put("vote_down_fg", "#263238");
        d.put("can_display_vote_up", 1);
        d.put("can_display_vote_down", 1);
        d.put("criterions", criteria);
        d.put("comments", list);
        return d;
    }

    static Map<String, Object> addComment(ShopStub.Req r) {
        Store s = r.s;
        Store.Product p = s.product(r.i("id_product"));
        if (p == null) return r.fail(r.t("This product does not exist."));
        String content = r.raw("content");
        String name = r.logged() ? r.customer.firstname + " " + r.customer.lastname.charAt(0) + "." : r.str("customer_name");
        List<String> errors = new ArrayList<>();
        if (Util.blank(content)) errors.add(r.t("The comment text is required."));
        if (!r.logged() && Util.blank(name)) errors.add(r.t("Your name is required."));
        Store.Review v = new Store.Review();
        int idParent = r.i("id_product_comment");
        if (idParent > 0) {
            Store.Review parent = s.review(idParent);
            if (parent == null || parent.id_product != p.id_product || parent.id_parent != 0) return r.fail(r.t("This review cannot be found."));
            v.id_parent = idParent;
        } else {
            String title = r.str("title");
            if (Util.blank(title)) errors.add(r.t("The title is required."));
            String warning = addWarning(r, p.id_product);
            if (warning != null) errors.add(warning);
            v.title = title;
            double sum = 0;
            int n = 0;
            String raw = r.raw("criterion");
            if (!Util.blank(raw)) {
                try {
                    JsonElement e = JsonParser.parseString(raw);
                    if (e.isJsonObject()) for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                        int g = (int) Math.round(x.getValue().getAsDouble());
                        if (g < 1 || g > 5) { errors.add(r.t("Each grade must be between 1 and 5.")); break; }
                        v.grades.put(x.getKey(), g);
                        sum += g;
                        n++;
                    }
                } catch (RuntimeException ex) { errors.add(r.t("The grades could not be read.")); }
            }
            if (n == 0 && errors.isEmpty()) errors.add(r.t("Please grade the product."));
            v.grade = n == 0 ? 0 : sum / n;
        }
        if (!errors.isEmpty()) return r.failList(errors);
        v.id_product_comment = s.nextReview++;
        v.id_product = p.id_product;
        v.id_customer = r.logged() ? r.customer.id_customer : 0;
        v.customer_name = name;
        v.content = content.trim();
        v.date_add = Util.now(s);
        int moderate = s.seed.shop.moderate_reviews;
        v.validated = moderate == 1 ? 0 : 1;
        s.seed.reviews.add(v);
        List<Store.Review> reviews = visibleReviews(s, p.id_product, Catalog.cid(r));
        String warning = addWarning(r, p.id_product);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("moderation_active", moderate);
        d.put("can_add_comment", warning == null ? 1 : 0);
        d.put("add_warning", warning);
        d.put("info", info(r, reviews));
        d.put("averageTotal", (float) average(reviews));
        d.put("message", moderate == 1 ? r.t("Your comment has been submitted and will be published once approved.")
                : v.id_parent > 0 ? r.t("Your reply has been added.") : r.t("Your comment has been added."));
        d.put("comment", commentObject(r, v));
        return d;
    }

    static Map<String, Object> vote(ShopStub.Req r) {
        Store.Review v = r.s.review(r.i("id_product_comment"));
        if (v == null) return r.fail(r.t("This review cannot be found."));
        if (own(r, v)) return r.fail(r.t("You cannot vote on your own review."));
        String who = voter(r);
        if (v.voters_up.contains(who) || v.voters_down.contains(who)) return r.fail(r.t("You have already voted on this review."));
        (r.yes("value") ? v.voters_up : v.voters_down).add(who);
        Map<String, Object> c = commentObject(r, v);
        return map("id_product_comment", v.id_product_comment, "can_vote", 0, "vote_up_display", c.get("vote_up_display"),
                "vote_down_display", c.get("vote_down_display"), "message", r.t("Thank you for your vote."));
    }

    static Map<String, Object> report(ShopStub.Req r) {
        Store.Review v = r.s.review(r.i("id_product_comment"));
        if (v == null) return r.fail(r.t("This review cannot be found."));
        if (own(r, v)) return r.fail(r.t("You cannot report your own review."));
        String who = voter(r);
        if (v.reporters.contains(who)) return r.fail(r.t("You have already reported this review."));
        v.reporters.add(who);
        return map("id_product_comment", v.id_product_comment, "message", r.t("Your report has been submitted to a moderator."));
    }

    // ================================================================ saved carts

    static Map<String, Object> savedCartObject(ShopStub.Req r, Store.SavedCart c) {
        double total = 0;
        for (Store.CartLine l : c.lines) {
            Store.Product p = r.s.product(l.id_product);
            if (p != null) total += Catalog.unitPrice(r.s, p, l.id_product_attribute, l.quantity, Catalog.cid(r)) * l.quantity;
        }
        return map("id_keyuppsavedcarts", c.id_keyuppsavedcarts, "id_cart", c.id_cart, "name", c.name,
                "total_display", r.money(Util.round2(total)), "date_add_display", Util.showDate(c.date_add, false),
                "url", r.url("/file/saved-cart-" + c.id_keyuppsavedcarts + ".pdf"));
    }

    static Store.SavedCart mySavedCart(ShopStub.Req r) {
        Store.SavedCart c = r.s.savedCart(r.i("id_keyuppsavedcarts"));
        return c != null && r.customer != null && c.id_customer == r.customer.id_customer ? c : null;
    }

    static String loadWarning(ShopStub.Req r) { return r.t("Loading a saved cart replaces the products in your current cart. Go on?"); }

    static Map<String, Object> savedCarts(ShopStub.Req r) {
        if (!r.logged()) return r.fail(r.t("You must log in to see your saved carts."));
        List<Object> carts = new ArrayList<>();
        for (Store.SavedCart c : r.s.seed.saved_carts) if (c.id_customer == r.customer.id_customer) carts.add(savedCartObject(r, c));
        return map("carts", carts, "load_warning", loadWarning(r), "empty_message", r.t("You have no saved carts."));
    }

    static Map<String, Object> savedCart(ShopStub.Req r) {
        if (!r.logged()) return r.fail(r.t("You must log in to see your saved carts."));
        Store.SavedCart c = mySavedCart(r);
        if (c == null) return r.fail(r.t("This saved cart cannot be found."));
        List<Store.Product> ps = new ArrayList<>();
        for (Store.CartLine l : c.lines) { Store.Product p = r.s.product(l.id_product); if (p != null && !ps.contains(p)) ps.add(p); }
        Map<String, Object> layout = Catalog.slider(r, r.t("Products in this cart"), ps);
        if (layout != null) layout.put("product_display_button", 1);
        return map("title", c.name, "load_warning", loadWarning(r), "cart", savedCartObject(r, c), "layout", layout);
    }

    static Map<String, Object> loadSavedCart(ShopStub.Req r) {
        Store s = r.s;
        if (!r.logged()) return r.fail(r.t("You must log in to see your saved carts."));
        Store.SavedCart saved = mySavedCart(r);
        if (saved == null) return r.fail(r.t("This saved cart cannot be found."));
        Store.Cart cart = Checkout.ensureCart(r);
        cart.lines.clear();
        cart.cart_rules.clear();
        List<String> skipped = new ArrayList<>();
        for (Store.CartLine l : saved.lines) {
            Store.Product p = s.product(l.id_product);
            if (p == null || !p.combinations.isEmpty() && Store.combination(p, l.id_product_attribute) == null) continue;
            int q = p.out_of_stock == 0 ? Math.min(l.quantity, Catalog.stock(p, l.id_product_attribute)) : l.quantity;
            if (q <= 0) { skipped.add(Catalog.name(r, p)); continue; }
            Store.CartLine x = new Store.CartLine();
            x.id_product = l.id_product;
            x.id_product_attribute = l.id_product_attribute;
            x.quantity = q;
            x.id_address_delivery = cart.id_address_delivery;
            x.date_add = Util.now(s);
            cart.lines.add(x);
        }
        Map<String, Object> d = Checkout.cartData(r, cart);
        @SuppressWarnings("unchecked") List<String> w = (List<String>) d.get("warnings");
        for (String n : skipped) w.add(r.tf("%s is out of stock and was left out.", n));
        d.put("message", r.tf("The saved cart \"%s\" is now your cart.", saved.name));
        return d;
    }

    static Map<String, Object> deleteSavedCart(ShopStub.Req r) {
        if (!r.logged()) return r.fail(r.t("You must log in to see your saved carts."));
        Store.SavedCart c = mySavedCart(r);
        if (c == null) return r.fail(r.t("This saved cart cannot be found."));
        r.s.seed.saved_carts.remove(c);
        return map("id_keyuppsavedcarts", c.id_keyuppsavedcarts, "message", r.tf("The saved cart \"%s\" has been deleted.", c.name));
    }

    // ================================================================ wallet (prepayment)

    static void walletActivity(Store s, int idCustomer, String kind, double amount, int idOrder, int idCart, int idPartial) {
        Store.WalletActivity a = new Store.WalletActivity();
        a.id_prepayment_last_activities = s.nextWallet++;
        a.id_customer = idCustomer;
        a.kind = kind;
        a.amount = Util.round2(amount);
        a.id_order = idOrder;
        a.id_cart = idCart;
        a.id_partial = idPartial;
        a.date_add = Util.now(s);
        s.seed.wallet_activities.add(a);
    }

    static boolean openPartial(Store s, Store.WalletActivity a) {
        if (!"partial".equals(a.kind)) return false;
        Store.Cart c = s.cart(a.id_cart);
        return c != null && c.ordered == 0;
    }

    static Map<String, Object> wallet(ShopStub.Req r) {
        Store s = r.s;
        if (!r.logged()) return r.fail(r.t("You must log in to see your wallet."));
        List<Object> acts = new ArrayList<>();
        List<Store.WalletActivity> mine = new ArrayList<>();
        for (Store.WalletActivity a : s.seed.wallet_activities) if (a.id_customer == r.customer.id_customer) mine.add(a);
        mine.sort(Comparator.comparing((Store.WalletActivity a) -> a.date_add).reversed().thenComparing(a -> -a.id_prepayment_last_activities));
        for (Store.WalletActivity a : mine) {
            String label;
            Store.Order o = a.id_order > 0 ? s.order(a.id_order) : null;
            switch (a.kind) {
                case "recharge": label = o == null ? r.t("Wallet recharge") : r.tf("Wallet recharge (order %s)", o.reference); break;
                case "order": label = o == null ? r.t("Order payment") : r.tf("Payment of order %s", o.reference); break;
                case "partial": label = r.tf("Partial payment of cart #%d (the rest is still to pay)", a.id_cart); break;
                case "referral": label = r.t("Referral reward"); break;
                case "refund": label = r.t("Refund"); break;
                default: label = a.kind;
            }
            boolean open = openPartial(s, a);
            acts.add(map("id_prepayment_last_activities", a.id_prepayment_last_activities, "id_partial", a.id_partial, "label", label,
                    "amount_display", (a.amount > 0 ? "+" : "") + r.money(a.amount), "date_add_display", Util.showDate(a.date_add, true),
                    "can_pay", open ? 1 : 0, "can_cancel", open ? 1 : 0));
        }
        Store.Category wc = s.category(s.seed.wallet_category);
        return map("balance", r.money(r.customer.wallet_balance), "activities", acts, "id_category", wc == null ? 0 : wc.id_category,
                "name_category", wc == null ? null : r.l(wc.name), "empty_message", r.t("No wallet activity yet."));
    }

    static Store.WalletActivity myActivity(ShopStub.Req r, java.util.function.Predicate<Store.WalletActivity> which) {
        for (Store.WalletActivity a : r.s.seed.wallet_activities) if (a.id_customer == r.customer.id_customer && which.test(a)) return a;
        return null;
    }

    static Map<String, Object> payPartial(ShopStub.Req r) {
        Store s = r.s;
        if (!r.logged()) return r.fail(r.t("You must log in to see your wallet."));
        int id = r.i("id_partial");
        Store.WalletActivity a = myActivity(r, x -> "partial".equals(x.kind) && x.id_partial == id);
        if (a == null || !openPartial(s, a)) return r.fail(r.t("This partial payment cannot be found."));
        Store.Cart cart = s.cart(a.id_cart);
        // the partly paid cart becomes the current cart, to pay what is left
        cart.parked = 0;
        r.cart = cart;
        Map<String, Object> d = Checkout.cartData(r, cart);
        d.put("message", r.tf("Pay the rest of this cart: %s.", r.money(Checkout.totals(r, cart).total)));
        return d;
    }

    static Map<String, Object> cancelPartial(ShopStub.Req r) {
        Store s = r.s;
        if (!r.logged()) return r.fail(r.t("You must log in to see your wallet."));
        int id = r.i("id_prepayment_last_activities");
        Store.WalletActivity a = myActivity(r, x -> x.id_prepayment_last_activities == id);
        if (a == null) return r.fail(r.t("This wallet activity cannot be found."));
        if (!openPartial(s, a)) return r.fail(r.t("Only a partial payment of an unpaid cart can be cancelled."));
        Store.Cart cart = s.cart(a.id_cart);
        double refund = -a.amount;
        cart.wallet_partial = Util.round2(Math.max(0, cart.wallet_partial - refund));
        r.customer.wallet_balance = Util.round2(r.customer.wallet_balance + refund);
        s.seed.wallet_activities.remove(a);
        return map("id_prepayment_last_activities", id, "balance", r.money(r.customer.wallet_balance),
                "message", r.tf("The partial payment was cancelled: %s is back in your wallet.", r.money(refund)));
    }

    // ================================================================ referral by phone

    static Map<String, Object> friend(ShopStub.Req r, Store.Referral f) {
        Store s = r.s;
        int orders = 0, sponsored = 0;
        if (f.id_customer > 0) {
            for (Store.Order o : s.ordersOf(f.id_customer)) if (Checkout.validState(o)) orders++;
            for (Store.Referral x : s.seed.referrals) if (x.id_sponsor == f.id_customer && x.id_customer > 0) sponsored++;
        }
        boolean email = Util.isEmail(f.identity);
        return map("id_referralbyphone", f.id_referralbyphone, "name", (f.firstname + " " + f.lastname).trim(), "identity", f.identity,
                "identity_label", email ? r.t("Email") : r.t("Mobile"),
                "date_label", f.id_customer > 0 ? r.t("Registered on") : r.t("Invited on"),
                "date_display", Util.showDate(f.id_customer > 0 ? s.customer(f.id_customer).date_add : f.date_upd, true),
                "orders_count", orders, "sponsored_friend_count", sponsored);
    }

    static Map<String, Object> referral(ShopStub.Req r) {
        Store s = r.s;
        if (!r.logged()) return r.fail(r.t("You must log in to invite friends."));
        List<Object> friends = new ArrayList<>(), invitations = new ArrayList<>();
        List<Store.Referral> mine = new ArrayList<>();
        for (Store.Referral f : s.seed.referrals) if (f.id_sponsor == r.customer.id_customer) mine.add(f);
        mine.sort(Comparator.comparing((Store.Referral f) -> f.date_add).reversed());
        for (Store.Referral f : mine) (f.id_customer > 0 ? friends : invitations).add(friend(r, f));
        int friendOrders = 0;
        for (Store.Referral f : mine) if (f.id_customer > 0) for (Store.Order o : s.ordersOf(f.id_customer)) if (Checkout.validState(o)) friendOrders++;
        String sponsor = null;
        for (Store.Referral f : s.seed.referrals) if (f.id_customer == r.customer.id_customer) {
            Store.Customer sp = s.customer(f.id_sponsor);
            if (sp != null) sponsor = r.tf("You were invited by %s.", Account.display(sp));
        }
        return map("general_info", r.tf("Invite your friends by phone. When a friend you invited places a first order, you get %s in your wallet.",
                        r.money(s.seed.shop.referral_sponsor_reward)),
                "discount_ord", r.tf("Your friend gets %s on the first order.", r.money(s.seed.shop.referral_friend_reward)),
                "discount_f_ord", r.tf("You get %s for each friend's first order.", r.money(s.seed.shop.referral_sponsor_reward)),
                "discount_acc", r.t("Rewards go to your wallet."),
                "sponsor_info", sponsor,
                "sponsored_customers", r.tf("Friends who joined: %d", friends.size()),
                "friends_orders", r.tf("Orders placed by your friends: %d", friendOrders),
                "empty_action", r.t("Invite a friend"),
                "friends_warning", friends.isEmpty() ? r.t("None of your friends has joined yet.") : null,
                "invitation_warning", "",
                "email_or_mobile_label", r.t("Mobile"),
                "invitations_direction", "desc",
                "can_send_invitations", 1,
                "friends", friends, "invitations", invitations,
                "empty_message", r.t("You have not invited anyone yet."));
    }

    static Map<String, Object> resendInvitation(ShopStub.Req r) {
        Store s = r.s;
        if (!r.logged()) return r.fail(r.t("You must log in to invite friends."));
        Store.Referral f = s.referral(r.i("id_referralbyphone"));
        if (f == null || f.id_sponsor != r.customer.id_customer) return r.fail(r.t("This invitation cannot be found."));
        if (f.id_customer > 0) return r.fail(r.t("This friend has already joined."));
        java.time.LocalDateTime last = Util.parse(f.date_upd);
        if (last != null && last.isAfter(Util.clock(s).minusMinutes(1))) return r.fail(r.t("Please wait a minute before sending this invitation again."));
        f.date_upd = Util.now(s);
        s.mails.add("To " + f.identity + ": " + Account.display(r.customer) + " invites you to our shop.");
        return map("id_referralbyphone", f.id_referralbyphone, "date_display", Util.showDate(f.date_upd, true),
                "message", r.tf("The invitation has been sent again to %s.", f.identity));
    }

    static Map<String, Object> invite(ShopStub.Req r) {
        Store s = r.s;
        if (!r.logged()) return r.fail(r.t("You must log in to invite friends."));
        List<String> errors = new ArrayList<>();
        String first = r.str("firstname"), last = r.str("lastname"), identity = r.str("email_or_mobile");
        if (Util.blank(first)) errors.add(r.t("First name is required."));
        if (Util.blank(last)) errors.add(r.t("Last name is required."));
        if (Util.blank(identity) || !Util.isMobile(identity) && !Util.isEmail(identity)) errors.add(r.t("Please enter a valid mobile number."));
        if (!errors.isEmpty()) return r.failList(errors);
        Store.Customer existing = s.customerByIdentity(identity);
        if (existing == r.customer) return r.fail(r.t("You cannot invite yourself."));
        if (existing != null) return r.fail(r.t("This person already has an account."));
        for (Store.Referral f : s.seed.referrals)
            if (Util.digits(f.identity).equals(Util.digits(identity)) && !Util.digits(identity).isEmpty() || f.identity.equalsIgnoreCase(identity))
                return r.fail(r.t("This person has already been invited."));
        Store.Referral f = new Store.Referral();
        f.id_referralbyphone = s.nextReferral++;
        f.id_sponsor = r.customer.id_customer;
        f.firstname = first;
        f.lastname = last;
        f.identity = identity;
        f.date_add = f.date_upd = Util.now(s);
        s.seed.referrals.add(f);
        s.mails.add("To " + identity + ": " + Account.display(r.customer) + " invites you to our shop.");
        return map("invitation", friend(r, f), "message", r.tf("Your invitation has been sent to %s.", identity));
    }

    /** A friend's first valid, paid order rewards the sponsor's wallet. */
    static void referralOrder(Store s, Store.Order o) {
        Store.OrderState st = s.orderState(o.current_state);
        if (st == null || st.paid != 1) return;
        for (Store.Referral f : s.seed.referrals) {
            if (f.id_customer != o.id_customer || f.id_customer == 0) continue;
            long paid = s.ordersOf(o.id_customer).stream().filter(x -> { Store.OrderState y = s.orderState(x.current_state); return y != null && y.paid == 1; }).count();
            if (paid != 1) return;
            Store.Customer sponsor = s.customer(f.id_sponsor);
            if (sponsor == null) return;
            sponsor.wallet_balance = Util.round2(sponsor.wallet_balance + s.seed.shop.referral_sponsor_reward);
            walletActivity(s, sponsor.id_customer, "referral", s.seed.shop.referral_sponsor_reward, 0, 0, 0);
        }
    }

    // ================================================================ loyalty

    static int pointsFor(Store s, double amount) {
        return amount <= 0 ? 0 : (int) Math.floor(amount * s.seed.shop.loyalty_points_per_unit);
    }

    static String loyaltyState(ShopStub.Req r, int state) {
        switch (state) {
            case 1: return r.t("Awaiting validation");
            case 2: return r.t("Available");
            case 3: return r.t("Cancelled");
            case 4: return r.t("Already converted");
            default: return "";
        }
    }

    static Map<String, Object> loyalty(ShopStub.Req r) {
        Store s = r.s;
        if (!r.logged()) return r.fail(r.t("You must log in to see your loyalty points."));
        List<Object> orders = new ArrayList<>();
        int available = 0;
        for (Store.Order o : s.ordersOf(r.customer.id_customer)) {
            if (o.loyalty_points <= 0 || o.current_state == Checkout.STATE_AWAITING_PAYMENT) continue;
            int state = o.current_state == Checkout.STATE_CANCELED ? 3 : o.loyalty_state;
            if (state == 2) available += o.loyalty_points;
            orders.add(map("id_order", o.id_order, "reference", o.reference, "date_add_display", Util.showDate(o.date_add, false),
                    "points", o.loyalty_points, "state", loyaltyState(r, state)));
        }
        return map("orders", orders, "empty_message", r.t("You have no loyalty points yet."),
                "message", r.tf("You have %d points available, worth %s.", available, r.money(available * s.seed.shop.loyalty_point_value)),
                "total_points", available, "total_value_display", r.money(available * s.seed.shop.loyalty_point_value));
    }
}
