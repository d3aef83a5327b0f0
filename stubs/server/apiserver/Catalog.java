// Stand-in for the app's web API, which cannot be had: the fixed data the replacement server
// answers with (countries, states, currencies, taxes, the product and price list, coupons).
// Worked out from what the app's own callers read; it is not the real shop's catalogue.
package apiserver;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Static data of the API replacement. Amounts are in EUR and converted by a fixed rate. */
public final class Catalog {

    /** The product id the app posts for a plan (Upgrade and OrderSubscription use 2167). */
    public static final int SUBSCRIPTION_PRODUCT_ID = 2167;
    /** The product id the app posts for a single master (the app's R.integer.master_id). */
    public static final int MASTER_PRODUCT_ID = 101;

    /** Master formats the app knows (ProductCatalog, Preview). */
    public static final String[] FORMATS = {"m4a", "mp3", "wav", "hd"};

    /** WAV/HD masters a "pro" plan includes per period; other plans include none or all. */
    public static final int PRO_WAV_MASTERS = 3;

    /** One sellable item: a plan for a period or a master in a format. */
    public static final class Product {
        public final String key;          // price-list key, e.g. "pro-account-month", "master-wav"
        public final int productId;
        public final int variationId;
        public final double basePrice;    // EUR, before tax
        public final String planType;     // plans only
        public final String period;       // plans only
        public final String format;       // masters only

        Product(String key, int productId, int variationId, double basePrice, String planType, String period, String format) {
            this.key = key;
            this.productId = productId;
            this.variationId = variationId;
            this.basePrice = basePrice;
            this.planType = planType;
            this.period = period;
            this.format = format;
        }

        public boolean isPlan() {
            return planType != null;
        }

        public double price(String currency) {
            return round2(basePrice * rate(currency));
        }

        /** The words the orders and subscriptions lists show, e.g. "Pro | Month" or "WAV | name". */
        public String label() {
            return isPlan() ? capital(planType) + " | " + capital(period) : formatLabel(format);
        }
    }

    public static final Map<String, Product> PRODUCTS = new LinkedHashMap<>();

    static {
        plan("basic", 2168, 4.99, 2169, 49.90);
        plan("pro", 2173, 9.99, 2174, 99.90);
        plan("unlimited", 2170, 19.99, 2171, 199.90);
        plan("studio", 2172, 39.99, 2175, 399.90);
        master("m4a", 2151, 2.99);
        master("mp3", 2152, 2.99);
        master("wav", 2153, 6.99);
        master("hd", 2154, 9.99);
    }

    private static void plan(String type, int monthVariation, double monthPrice, int yearVariation, double yearPrice) {
        String m = type + "-account-month";
        String y = type + "-account-year";
        PRODUCTS.put(m, new Product(m, SUBSCRIPTION_PRODUCT_ID, monthVariation, monthPrice, type, "month", null));
        PRODUCTS.put(y, new Product(y, SUBSCRIPTION_PRODUCT_ID, yearVariation, yearPrice, type, "year", null));
    }

    private static void master(String format, int variation, double price) {
        String k = "master-" + format;
        PRODUCTS.put(k, new Product(k, MASTER_PRODUCT_ID, variation, price, null, null, format));
    }

    public static Product byVariation(int variationId) {
        for (Product p : PRODUCTS.values()) {
            if (p.variationId == variationId) return p;
        }
        return null;
    }

    public static Product plan(String type, String period) {
        return PRODUCTS.get(type + "-account-" + period);
    }

    public static Product masterProduct(String format) {
        return PRODUCTS.get("master-" + format);
    }

    public static boolean isFormat(String f) {
        for (String s : FORMATS) if (s.equals(f)) return true;
        return false;
    }

    // ---------------------------------------------------------------- countries, currencies, tax

    /** code -> display name, in the order the spinner shows them. */
    public static final Map<String, String> COUNTRIES = new LinkedHashMap<>();
    /** country code -> (state code -> state name); only countries that have states. */
    public static final Map<String, Map<String, String>> STATES = new LinkedHashMap<>();
    /** currency code -> label. */
    public static final Map<String, String> CURRENCIES = new LinkedHashMap<>();
    private static final Map<String, String> COUNTRY_CURRENCY = new LinkedHashMap<>();
    private static final Map<String, Double> TAX_RATE = new LinkedHashMap<>();
    private static final Map<String, String> TAX_LABEL = new LinkedHashMap<>();
    private static final Map<String, Double> CURRENCY_RATE = new LinkedHashMap<>();

    static {
        country("US", "United States (US)", "USD", 0.0, "Sales Tax");
        country("CA", "Canada", "CAD", 5.0, "GST");
        country("GB", "United Kingdom (UK)", "GBP", 20.0, "VAT");
        country("DE", "Germany", "EUR", 19.0, "MwSt.");
        country("FR", "France", "EUR", 20.0, "TVA");
        country("ES", "Spain", "EUR", 21.0, "IVA");
        country("IT", "Italy", "EUR", 22.0, "IVA");
        country("NL", "Netherlands", "EUR", 21.0, "BTW");

        Map<String, String> us = new LinkedHashMap<>();
        us.put("CA", "California");
        us.put("FL", "Florida");
        us.put("NY", "New York");
        us.put("TX", "Texas");
        us.put("WA", "Washington");
        STATES.put("US", us);
        Map<String, String> ca = new LinkedHashMap<>();
        ca.put("BC", "British Columbia");
        ca.put("ON", "Ontario");
        ca.put("QC", "Quebec");
        STATES.put("CA", ca);

        currency("EUR", "Euro (\u20ac)", 1.0);
        currency("USD", "United States dollar ($)", 1.10);
        currency("GBP", "Pound sterling (\u00a3)", 0.85);
        currency("CAD", "Canadian dollar ($)", 1.50);
    }

    private static void country(String code, String name, String currency, double tax, String taxLabel) {
        COUNTRIES.put(code, name);
        COUNTRY_CURRENCY.put(code, currency);
        TAX_RATE.put(code, tax);
        TAX_LABEL.put(code, taxLabel);
    }

    private static void currency(String code, String label, double rate) {
        CURRENCIES.put(code, label);
        CURRENCY_RATE.put(code, rate);
    }

    public static String defaultCurrency(String country) {
        String c = COUNTRY_CURRENCY.get(country);
        return c == null ? "EUR" : c;
    }

    public static double taxRate(String country) {
        Double r = country == null ? null : TAX_RATE.get(country);
        return r == null ? 0.0 : r;
    }

    public static String taxLabel(String country) {
        String l = country == null ? null : TAX_LABEL.get(country);
        return l == null ? "Tax" : l;
    }

    /** The tax on a net amount in the country, rounded to cents. */
    public static double tax(double amount, String country) {
        return round2(amount * taxRate(country) / 100.0);
    }

    private static double rate(String currency) {
        Double r = CURRENCY_RATE.get(currency);
        return r == null ? 1.0 : r;
    }

    /** Money as the shop prints it: "9.99€", "$9.99", "£9.99", "CA$9.99". */
    public static String money(double amount, String currency) {
        String n = amount2(amount);
        if ("USD".equals(currency)) return "$" + n;
        if ("GBP".equals(currency)) return "\u00a3" + n;
        if ("CAD".equals(currency)) return "CA$" + n;
        if ("EUR".equals(currency)) return n + "\u20ac";
        return n + " " + currency;
    }

    public static String amount2(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    public static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /** The "countries" answer body (without status): countries, states, available_currencies. */
    public static JSONObject regions() throws JSONException {
        JSONObject countries = new JSONObject();
        for (Map.Entry<String, String> e : COUNTRIES.entrySet()) countries.put(e.getKey(), e.getValue());
        JSONObject states = new JSONObject();
        for (Map.Entry<String, Map<String, String>> e : STATES.entrySet()) {
            JSONObject s = new JSONObject();
            for (Map.Entry<String, String> st : e.getValue().entrySet()) s.put(st.getKey(), st.getValue());
            states.put(e.getKey(), s);
        }
        JSONObject out = new JSONObject();
        out.put("countries", countries);
        out.put("states", states);
        out.put("available_currencies", currencies());
        return out;
    }

    public static JSONObject currencies() throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, String> e : CURRENCIES.entrySet()) o.put(e.getKey(), e.getValue());
        return o;
    }

    // ---------------------------------------------------------------- coupons

    /** A coupon: percent off, or a fixed EUR amount off. */
    public static final class Coupon {
        public final String code;
        public final double percent;
        public final double fixedEur;

        Coupon(String code, double percent, double fixedEur) {
            this.code = code;
            this.percent = percent;
            this.fixedEur = fixedEur;
        }

        public double discount(double net, String currency) {
            double d = percent > 0 ? net * percent / 100.0 : fixedEur * rate(currency);
            return round2(Math.min(d, net));
        }
    }

    public static final Map<String, Coupon> COUPONS = new LinkedHashMap<>();

    static {
        COUPONS.put("welcome10", new Coupon("WELCOME10", 10, 0));
        COUPONS.put("save2", new Coupon("SAVE2", 0, 2.00));
    }

    public static Coupon coupon(String code) {
        return code == null ? null : COUPONS.get(code.trim().toLowerCase(Locale.ROOT));
    }

    // ---------------------------------------------------------------- helpers

    static String capital(String s) {
        return s == null || s.isEmpty() ? "" : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    static String formatLabel(String format) {
        return format == null ? "" : format.toUpperCase(Locale.ROOT);
    }

    private Catalog() {
    }
}
