/*
 * Stand-in, not the real service: a plain HTTP server on this machine's loopback address that plays
 * the payment and history service for the SDK's tests and example. It answers from what its caller
 * gives it (utils, operations, a purchase), and a payment stays unpaid until the caller's own
 * markPaid().
 */
package com.privonor.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Serves GET utils, GET operations?page=N (pages of pageSize, empty past the end), GET directpayment
 * (the current step) and POST directpayment (a step's inputs), each for the one access token it is
 * given.
 */
public class StandInServer implements AutoCloseable {

    private final Gson mGson = new Gson();
    private final HttpServer mServer;
    private final String mAuthorization;
    private final int mPageSize;

    private String mProjectCurrency = "";
    private Map<String, String> mTranslations = new HashMap<>();
    private final List<Map<String, Object>> mOperations = new ArrayList<>();

    private Map<String, Object> mPurchase;
    private String mCheckoutToken;
    private int mPurchases;
    private String mInvoice;
    private boolean mSubmitted;
    private OffsetDateTime mPaidAt;

    /**
     * port 0 takes any free port.
     */
    public StandInServer(String accessToken, int pageSize, int port) throws IOException {
        mAuthorization = "Bearer " + accessToken;
        mPageSize = pageSize;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public synchronized void setUtils(String projectCurrency, Map<String, String> translations) {
        mProjectCurrency = projectCurrency;
        mTranslations = translations;
    }

    /**
     * Keys: transaction_id, date, description, items, balance, amount, currency.
     */
    public synchronized void addOperation(Map<String, Object> operation) {
        mOperations.add(operation);
    }

    /**
     * Starts a new payment. Keys: currency; items (title, description, img_url, is_bonus, amount);
     * form (name, title, required); is_cc_form; web (true when the step ends on the payment web
     * page); checkout; instructions; action_text.
     */
    public synchronized void setPurchase(Map<String, Object> purchase) {
        mPurchase = purchase;
        mCheckoutToken = UUID.randomUUID().toString();
        mInvoice = String.valueOf(++mPurchases);
        mSubmitted = false;
        mPaidAt = null;
    }

    /**
     * The payment is received. Only the caller's own call marks it.
     */
    public synchronized void markPaid() {
        mPaidAt = OffsetDateTime.now(ZoneOffset.UTC).withNano(0);
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Object answer;
        int code = 200;
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (!mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            answer = error("unauthorized", "unknown access token");
        } else if (method.equals("GET") && path.equals("/utils")) {
            Map<String, Object> utils = new HashMap<>();
            utils.put("project_currency", mProjectCurrency);
            utils.put("translations", mTranslations);
            answer = utils;
        } else if (method.equals("GET") && path.equals("/operations")) {
            answer = page(exchange.getRequestURI().getQuery());
            if (answer == null) {
                code = 400;
                answer = error("page", "a page number of 0 or more is required");
            }
        } else if (mPurchase != null && path.equals("/directpayment")) {
            if (method.equals("POST")) {
                answer = next(mGson.fromJson(new InputStreamReader(exchange.getRequestBody(),
                        StandardCharsets.UTF_8), Map.class));
            } else {
                answer = current(new ArrayList<Map<String, Object>>(), new HashMap<String, Object>());
            }
        } else {
            code = 404;
            answer = error("not_found", path);
        }
        byte[] body = mGson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private List<Map<String, Object>> page(String query) {
        int page;
        try {
            page = Integer.parseInt(query.replaceFirst("^page=", ""));
        } catch (RuntimeException e) {
            return null;
        }
        if (page < 0) {
            return null;
        }
        int from = Math.min(page * mPageSize, mOperations.size());
        return new ArrayList<>(mOperations.subList(from, Math.min(from + mPageSize, mOperations.size())));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> next(Map<String, Object> request) {
        String token = (String) request.get("checkout_token");
        Map<String, Object> inputs = (Map<String, Object>) request.get("xps");
        if ("".equals(token)) {
            // Back from the payment web page with the state that its return URL carried: the flow
            // ends paid when the page ended ("ok") and the payment has arrived, else cancelled.
            Map<String, Object> close = new HashMap<>();
            close.put("close", mPaidAt != null && "ok".equals(inputs.get("state")) ? "DONE" : "CANCEL");
            return close;
        }
        List<Map<String, Object>> errors = new ArrayList<>();
        if (!mCheckoutToken.equals(token)) {
            errors.add(error("checkout_token", "unknown checkout"));
        } else {
            for (Map<String, Object> element : (List<Map<String, Object>>) mPurchase.get("form")) {
                Object value = inputs.get(element.get("name"));
                if (Boolean.TRUE.equals(element.get("required")) && (value == null || value.toString().trim().isEmpty())) {
                    errors.add(error((String) element.get("name"), "is required"));
                }
            }
            mSubmitted = errors.isEmpty();
        }
        return current(errors, inputs);
    }

    /**
     * The form (with the entered values and the errors), the web step, or the status page.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> current(List<Map<String, Object>> errors, Map<String, Object> inputs) {
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("checkout_token", mCheckoutToken);
        step.put("translations", mTranslations);
        if (mSubmitted && Boolean.TRUE.equals(mPurchase.get("web")) && mPaidAt == null) {
            step.put("web", true);
            Map<String, Object> xps = new HashMap<>();
            xps.put("invoice", mInvoice);
            step.put("xps", xps);
            return step;
        }
        if (mSubmitted) {
            step.put("status", status());
            if (mPaidAt == null) {
                List<Map<String, Object>> infos = new ArrayList<>();
                Map<String, Object> info = new HashMap<>();
                info.put("message", "The payment has not arrived yet.");
                infos.add(info);
                step.put("infos", infos);
            }
            return step;
        }
        List<Map<String, Object>> form = new ArrayList<>();
        for (Map<String, Object> element : (List<Map<String, Object>>) mPurchase.get("form")) {
            Map<String, Object> shown = new HashMap<>(element);
            if (inputs.containsKey(element.get("name"))) {
                shown.put("value", inputs.get(element.get("name")));
            }
            form.add(shown);
        }
        step.put("form", form);
        step.put("is_cc_form", mPurchase.get("is_cc_form"));
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) mPurchase.get("items")) {
            Map<String, Object> priced = new HashMap<>(item);
            priced.put("currency", mPurchase.get("currency"));
            items.add(priced);
        }
        Map<String, Object> summary = new HashMap<>();
        summary.put("items", items);
        summary.put("total", total());
        summary.put("currency", mPurchase.get("currency"));
        step.put("summary", summary);
        step.put("checkout", mPurchase.get("checkout"));
        step.put("instructions", mPurchase.get("instructions"));
        step.put("action_text", mPurchase.get("action_text"));
        step.put("errors", errors);
        return step;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> status() {
        boolean paid = mPaidAt != null;
        StringBuilder product = new StringBuilder();
        for (Map<String, Object> item : (List<Map<String, Object>>) mPurchase.get("items")) {
            product.append(product.length() == 0 ? "" : ", ").append(item.get("title"));
        }
        List<Map<String, Object>> info = new ArrayList<>();
        info.add(infoLine("sum", "Total", String.format(Locale.US, "%.2f %s", total(), mPurchase.get("currency"))));
        if (paid) {
            info.add(infoLine("time", "Date", mPaidAt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"))));
        }
        info.add(infoLine("invoice", "Invoice", mInvoice));
        Map<String, Object> status = new HashMap<>();
        status.put("group", paid ? "DONE" : "IN_PROGRESS");
        status.put("title", paid ? "Payment received" : "Waiting for payment");
        status.put("subtitle", "Invoice " + mInvoice);
        status.put("product", product.toString());
        if (paid) {
            status.put("success_text", "Thank you for your purchase.");
        }
        status.put("button_text", "Back to profile");
        status.put("info", info);
        return status;
    }

    @SuppressWarnings("unchecked")
    private double total() {
        double total = 0;
        for (Map<String, Object> item : (List<Map<String, Object>>) mPurchase.get("items")) {
            total += ((Number) item.get("amount")).doubleValue();
        }
        return total;
    }

    private static Map<String, Object> infoLine(String key, String pref, String value) {
        Map<String, Object> line = new HashMap<>();
        line.put("key", key);
        line.put("pref", pref);
        line.put("value", value);
        return line;
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> error = new HashMap<>();
        error.put("code", code);
        error.put("message", message);
        return error;
    }
}
