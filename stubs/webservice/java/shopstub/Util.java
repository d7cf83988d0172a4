// Part of the stand-in for the shop's web service (stubs/webservice): small helpers for numbers, dates,
// JSON maps and the in-memory PNG images it serves.
package shopstub;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Util {
    private Util() {}

    static final DateTimeFormatter SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** An ordered JSON object: map("a", 1, "b", "x"). */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SafeVarargs
    static <T> List<T> list(T... items) {
        List<T> l = new ArrayList<>();
        for (T t : items) l.add(t);
        return l;
    }

    static int toInt(String s, int def) {
        if (s == null) return def;
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) {
            try { return (int) Double.parseDouble(s.trim()); } catch (NumberFormatException e2) { return def; }
        }
    }

    static double toDouble(String s, double def) {
        if (s == null) return def;
        try { return Double.parseDouble(s.trim().replace(',', '.')); } catch (NumberFormatException e) { return def; }
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    static String digits(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '0' && c <= '9') b.append(c);
            else if (c >= '\u06F0' && c <= '\u06F9') b.append((char) ('0' + c - '\u06F0')); // Persian digits
            else if (c >= '\u0660' && c <= '\u0669') b.append((char) ('0' + c - '\u0660')); // Arabic digits
        }
        return b.toString();
    }

    static boolean isEmail(String s) { return s != null && s.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

    static boolean isMobile(String s) {
        if (s == null) return false;
        String d = digits(s);
        return d.length() >= 8 && d.length() <= 15 && s.trim().matches("[+0-9\\u06F0-\\u06F9 ()-]+");
    }

    static double round(double v, int decimals) {
        return BigDecimal.valueOf(v).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    static double round2(double v) { return round(v, 2); }

    /** Amount (in the shop's default currency) shown in the given currency. */
    static String money(double amount, Store.Currency c) {
        double v = round(amount * c.conversion_rate, c.decimals);
        StringBuilder pattern = new StringBuilder("#,##0");
        if (c.decimals > 0) { pattern.append('.'); for (int i = 0; i < c.decimals; i++) pattern.append('0'); }
        DecimalFormat f = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.US));
        String p = f.format(v);
        if (v < 0) return "-" + c.format.replace("{sign}", c.sign).replace("{price}", p.substring(1));
        return c.format.replace("{sign}", c.sign).replace("{price}", p);
    }

    static LocalDateTime clock(Store s) {
        String fixed = s.seed.shop.now;
        if (!blank(fixed)) return LocalDateTime.parse(fixed, SQL);
        return LocalDateTime.now().withNano(0);
    }

    static String now(Store s) { return clock(s).format(SQL); }

    static LocalDateTime parse(String sql) {
        if (blank(sql)) return null;
        try {
            if (sql.length() == 10) return LocalDate.parse(sql).atStartOfDay();
            return LocalDateTime.parse(sql, SQL);
        } catch (RuntimeException e) { return null; }
    }

    /** A date as the shop shows it: 2026-03-14 (date only) or with the time. */
    static String showDate(String sql, boolean withTime) {
        LocalDateTime t = parse(sql);
        if (t == null) return sql == null ? "" : sql;
        return withTime ? t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) : t.toLocalDate().toString();
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- images

    /** A plain solid PNG of w x h whose colour follows the key (so each image id has its own colour). */
    static byte[] png(String key, int w, int h) {
        w = Math.max(1, Math.min(w, 1600));
        h = Math.max(1, Math.min(h, 1600));
        int hash = key.hashCode() * 0x9E3779B1;
        float hue = ((hash >>> 8) % 360) / 360f;
        float sat = 0.45f + ((hash >>> 3) & 0x7) / 28f;
        Color c = Color.getHSBColor(hue, sat, 0.82f);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }
}
