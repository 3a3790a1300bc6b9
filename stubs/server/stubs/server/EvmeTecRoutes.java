/*
 * Part of the stand-in backend (stubs/server, StandInServer): the EvmeTec REST API and the Dash
 * login, answering in the {"status":{"errorCode","errorMsg"},"data":...} envelope. Its catalogue
 * (kiosk, stations, contracts, reform areas, universities, coupons by card serial, agencies)
 * comes from catalogue.json; users, saved cards, RavKav numbers, top-ups, purchases and pre-orders are kept
 * in memory from the requests. Login is a plain sign-in stand-in: POST users issues a code per
 * phone and prints it to the log (StandInServer.smsCode gives it to tests), POST tokens checks it and issues a
 * token and user secret, with which every REST request must be signed.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class EvmeTecRoutes {
    static final String BASE = "/v0.15/1/isr/";
    private static final JsonObject CATALOGUE = JsonParser.parseReader(new InputStreamReader(
            EvmeTecRoutes.class.getResourceAsStream("catalogue.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    private static final Random RANDOM = new Random();

    /** One request: its method, path segments after the base, query, JSON body and signed-in user. */
    private static final class Call {
        String[] path;
        Map<String, String> query = new HashMap<>();
        JsonObject body;
        JsonObject user;
        String host;
    }

    private interface Route {
        JsonObject answer(Call call);
    }

    /** "METHOD path", where * stands for one segment; the ones marked open need no signed-in user. */
    private static final Map<String, Route> ROUTES = new LinkedHashMap<>();
    private static final String OPEN = "POST users|POST tokens|POST usersExternal|GET agencies";

    /** Login state: the code sent to each phone, and users by phone (or external id) and by token. */
    static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, Integer> codeRequests = new HashMap<>();
    private static final Map<String, JsonObject> usersById = new HashMap<>();
    private static final Map<String, JsonObject> usersByToken = new HashMap<>();
    /** Top-ups by token; purchase rows; pre-orders by RavKav serial. */
    static final Map<String, JsonObject> topups = new HashMap<>();
    private static final JsonArray history = new JsonArray();
    private static final Map<String, JsonArray> preorders = new HashMap<>();
    private static int nextId = 1;

    static {
        // Dash login
        ROUTES.put("POST users", c -> {
            String phone = str(c.body, "phone");
            if (phone == null || phone.isEmpty()) {
                return error(2, "phone number missing");
            }
            int requests = codeRequests.merge(phone, 1, Integer::sum);
            if (requests > 5) {
                return error(1, "too many login attempts");
            }
            String code = String.format("%04d", RANDOM.nextInt(10000));
            codes.put(phone, code);
            System.out.println("[stand-in] SMS to +" + str(c.body, "countryCode") + " " + phone + ": code " + code);
            return ok(null);
        });
        ROUTES.put("POST tokens", c -> {
            String phone = str(c.body, "phone");
            String code = phone == null ? null : codes.get(phone);
            if (code == null || !code.equals(str(c.body, "verificationCode"))) {
                return error(1, "wrong verification code");
            }
            codes.remove(phone);
            codeRequests.remove(phone);
            return signIn("phone:" + phone);
        });
        ROUTES.put("POST usersExternal", c -> {
            String userId = str(c.body, "user_id");
            return userId == null || userId.isEmpty() ? error(2, "user_id missing") : signIn("external:" + userId);
        });
        ROUTES.put("GET agencies", c -> ok(wrap("agencies", CATALOGUE.get("agencies"))));

        // Catalogue
        ROUTES.put("GET kiosk", c -> ok(wrap("kiosk", CATALOGUE.get("kiosk"))));
        ROUTES.put("GET charging_stations/locations", c -> ok(CATALOGUE.get("stations")));
        ROUTES.put("GET topupParameters", c -> ok(wrap("topupParameters", CATALOGUE.get("topupParameters"))));
        ROUTES.put("GET ravkavContracts", c -> ok(wrap("contracts", CATALOGUE.get("contracts"))));
        ROUTES.put("GET universities", c -> ok(wrap("universities", CATALOGUE.get("universities"))));
        ROUTES.put("GET ravKavCoupon", c -> ok(wrap("coupons", coupons(c.query.get("card_serial")))));
        ROUTES.put("GET ravkavReformAreas", c -> {
            JsonObject contract = contract(Integer.parseInt(c.query.getOrDefault("contract_id", "0")));
            if (contract == null) {
                return error(2, "contract not found");
            }
            JsonObject areas = CATALOGUE.getAsJsonObject("reformAreas").deepCopy();
            JsonArray wanted = contract.getAsJsonObject("predefined_contract").getAsJsonArray("reform_areas");
            JsonArray kept = new JsonArray();
            for (JsonElement area : areas.getAsJsonArray("reformAreas")) {
                if (wanted.contains(area.getAsJsonObject().get("id"))) {
                    kept.add(area);
                }
            }
            areas.add("reformAreas", kept);
            return ok(areas);
        });
        ROUTES.put("GET topupProfileUploadLinks", c -> {
            JsonObject urls = new JsonObject();
            for (String doc : new String[]{"idDoc", "academicDoc", "studentDoc", "ravKavDoc"}) {
                urls.addProperty(doc, "http://" + c.host + "/uploads/" + c.query.get("card_serial") + "/"
                        + c.query.get("academicSchoolYear") + "/" + doc + ".jpg?signature=" + UUID.randomUUID());
            }
            return ok(wrap("urls", urls));
        });

        // Saved credit cards
        ROUTES.put("GET users/me/cc", c -> ok(wrap("creditCards", c.user.get("cards"))));
        ROUTES.put("POST users/me/cc", c -> {
            if (!CreditGuardRelay.cardTokens.contains(str(c.body, "creditCardToken"))) {
                return error(2, "credit card not verified");
            }
            JsonArray cards = c.user.getAsJsonArray("cards");
            JsonObject card = new JsonObject();
            card.addProperty("passengersCreditCardId", String.valueOf(nextId++));
            card.addProperty("creditCardLastDigits", str(c.body, "creditCardLastDigits"));
            card.addProperty("creditCardExpDate", str(c.body, "creditCardExpDate"));
            card.addProperty("creditCompany", str(c.body, "creditCompany"));
            card.addProperty("creditCardFirstName", str(c.body, "firstName"));
            card.addProperty("creditCardLastName", str(c.body, "lastName"));
            card.addProperty("isDefault", cards.size() == 0 ? "t" : "f");
            cards.add(card);
            return ok(null);
        });
        ROUTES.put("DELETE users/me/cc/*", c -> {
            JsonArray cards = c.user.getAsJsonArray("cards");
            JsonObject card = find(cards, "passengersCreditCardId", c.path[3]);
            if (card == null) {
                return error(2, "credit card not found");
            }
            cards.remove(card);
            if ("t".equals(str(card, "isDefault")) && cards.size() > 0) {
                cards.get(0).getAsJsonObject().addProperty("isDefault", "t");
            }
            return ok(null);
        });
        ROUTES.put("POST users/me/cc/*", c -> {
            JsonArray cards = c.user.getAsJsonArray("cards");
            JsonObject card = find(cards, "passengersCreditCardId", c.path[3]);
            if (card == null) {
                return error(2, "credit card not found");
            }
            for (JsonElement each : cards) {
                each.getAsJsonObject().addProperty("isDefault", each == card ? "t" : "f");
            }
            return ok(null);
        });

        // Saved RavKav numbers and pre-orders
        ROUTES.put("GET users/me/ravkav_passenger", c -> ok(wrap("passengers_ravkavs", c.user.get("ravkavs"))));
        ROUTES.put("POST users/me/ravkav_passenger", c -> {
            String serial = str(c.body, "card_serial");
            JsonArray ravkavs = c.user.getAsJsonArray("ravkavs");
            if (serial == null || !serial.matches("\\d{1,10}")) {
                return error(2, "invalid RavKav number");
            }
            if (find(ravkavs, "serial", serial) != null) {
                return error(45, "RavKav number already saved");
            }
            JsonObject ravkav = new JsonObject();
            ravkav.addProperty("id", String.valueOf(nextId++));
            ravkav.addProperty("serial", serial);
            ravkavs.add(ravkav);
            return ok(null);
        });
        ROUTES.put("DELETE users/me/ravkav_passenger/*", c -> {
            JsonObject ravkav = find(c.user.getAsJsonArray("ravkavs"), "id", c.path[3]);
            if (ravkav == null) {
                return error(2, "RavKav number not found");
            }
            c.user.getAsJsonArray("ravkavs").remove(ravkav);
            return ok(null);
        });
        ROUTES.put("GET charging_stations/pre_order_contracts/*", c -> {
            JsonArray pending = new JsonArray();
            for (JsonElement each : preorders.getOrDefault(c.path[2], new JsonArray())) {
                if (!"1".equals(str(each.getAsJsonObject(), "status"))) {
                    pending.add(each);
                }
            }
            return ok(wrap("preorders", pending));
        });
        ROUTES.put("POST charging_stations/pre_order_contracts", c -> {
            JsonObject ravkav = find(c.user.getAsJsonArray("ravkavs"), "id", str(c.body, "passengers_ravkavs_id"));
            JsonObject topup = topups.get(str(c.body, "token"));
            JsonObject contract = contract(c.body.get("contract_id").getAsInt());
            if (ravkav == null || topup == null || contract == null) {
                return error(2, ravkav == null ? "RavKav number not saved" : topup == null ? "unknown token" : "contract not found");
            }
            JsonObject predefined = contract.getAsJsonObject("predefined_contract");
            JsonObject profile = contract.getAsJsonObject("customer_profile");
            String start = c.body.has("contract_start_date") ? str(c.body, "contract_start_date") : LocalDate.now().toString();
            JsonObject card = new JsonObject();
            card.addProperty("contentId", str(c.body, "token")); // the paid token the card write opens
            card.addProperty("title", str(predefined, "name"));
            card.addProperty("subtitle", str(predefined, "comment"));
            card.addProperty("value", String.valueOf(contract.get("price").getAsInt())); // agorot, as the card write takes it
            card.addProperty("paidDate", LocalDate.now().toString());
            card.addProperty("validityDate", start);
            card.addProperty("validUntil", LocalDate.parse(start).plusMonths(1).minusDays(1).toString());
            card.addProperty("expirationDate", contract.getAsJsonObject("validity_period").get("validity_end_date").getAsString());
            card.addProperty("flags", "0");
            card.addProperty("extendedFlags", "0");
            card.addProperty("number", contract.get("id").getAsInt());
            card.addProperty("profileId", profile.get("id").getAsInt());
            card.addProperty("profileDescription", str(profile, "name"));
            card.addProperty("personalization", c.body.has("personalization") && c.body.get("personalization").getAsBoolean());
            preorders.computeIfAbsent(str(ravkav, "serial"), k -> new JsonArray()).add(card);
            return ok(null);
        });
        ROUTES.put("POST charging_stations/pre_order_contracts_status", c -> {
            for (JsonArray list : preorders.values()) {
                JsonObject card = find(list, "contentId", str(c.body, "pre_order_id"));
                if (card != null) {
                    card.addProperty("status", str(c.body, "status_id"));
                    return ok(null);
                }
            }
            return error(2, "pre-order not found");
        });

        // Purchases and card writes
        ROUTES.put("POST topupToken", c -> {
            JsonObject card = find(c.user.getAsJsonArray("cards"), "isDefault", "t");
            if (card == null) {
                // Coupons that cover the whole price need no card.
                JsonObject contract = c.body.has("contract_id") ? contract(c.body.get("contract_id").getAsInt()) : null;
                JsonObject coupon = c.body.has("couponInstituteCode") ? find(coupons(str(c.body, "card_serial")),
                        "couponInstituteCode", c.body.get("couponInstituteCode").getAsString()) : null;
                return contract != null && coupon != null && coupon.get("couponValue").getAsInt() >= contract.get("price").getAsInt()
                        ? purchase(c.body, "COUPON", null) : error(4, "no credit card saved");
            }
            String digits = str(card, "creditCardLastDigits");
            return purchase(c.body, "CREDIT", digits.substring(Math.max(0, digits.length() - 4)));
        });
        ROUTES.put("POST topupTokenPos", c -> {
            if (c.body.has("cashTransaction") && c.body.get("cashTransaction").getAsBoolean()) {
                return CATALOGUE.get("cash_pin").getAsString().equals(str(c.body, "pin_code"))
                        ? purchase(c.body, "CASH", null) : error(51, "wrong pin code");
            }
            String token = str(c.body, "cc_token");
            return CreditGuardRelay.cardTokens.contains(token)
                    ? purchase(c.body, "POS_CREDIT", token.substring(token.length() - 4)) : error(3, "credit card declined");
        });
        ROUTES.put("POST extendRavkav", c -> {
            JsonObject topup = new JsonObject();
            topup.addProperty("kind", "renewal");
            topup.add("card_serial", c.body.get("card_serial"));
            return ok(issue(topup, 3));
        });
        ROUTES.put("POST cancelContract", c -> {
            JsonObject contract = null;
            for (JsonElement each : CATALOGUE.getAsJsonArray("contracts")) {
                JsonObject predefined = each.getAsJsonObject().getAsJsonObject("predefined_contract");
                if (c.body.has("predefined") && predefined.get("id").getAsInt() == c.body.get("predefined").getAsInt()) {
                    contract = each.getAsJsonObject();
                }
            }
            if (contract == null) {
                return error(2, "contract not found");
            }
            JsonObject topup = new JsonObject();
            topup.addProperty("kind", "cancel");
            topup.add("card_serial", c.body.get("ravkav_number"));
            JsonObject data = issue(topup, contract.getAsJsonArray("operators").get(0).getAsInt());
            data.remove("operator_id");
            data.addProperty("chargeType", "refund");
            data.addProperty("amount", contract.get("price").getAsInt() / 100.0);
            return ok(data);
        });
        ROUTES.put("POST ravkavChargingState", c -> {
            JsonObject topup = topups.get(str(c.body, "topup_token"));
            if (topup == null) {
                return error(2, "unknown token");
            }
            topup.add("topup_status", c.body.get("topup_status"));
            topup.add("topup_result_code", c.body.get("topup_result_code"));
            return ok(null);
        });
        ROUTES.put("GET purchase_history", c -> ok(wrap("history", history)));
        ROUTES.put("GET purchase_history_sum", c -> {
            LocalDate today = LocalDate.now();
            JsonObject sums = new JsonObject();
            sums.add("daily_sum", sum(today, today));
            sums.add("yesterday_sum", sum(today.minusDays(1), today.minusDays(1)));
            sums.add("weekly_sum", sum(today.minusDays(6), today));
            sums.add("monthly_sum", sum(today.withDayOfMonth(1), today));
            sums.add("prev_monthly_sum", sum(today.withDayOfMonth(1).minusMonths(1), today.withDayOfMonth(1).minusDays(1)));
            return ok(wrap("history", sums));
        });
    }

    /** The reply's JSON, or null when no route matches. */
    static String answer(String method, URI uri, String body, String authorization, String host) {
        String path = uri.getPath().startsWith(BASE) ? uri.getPath().substring(BASE.length()) : uri.getPath().substring(1);
        Call call = new Call();
        call.path = path.split("/");
        call.host = host;
        call.body = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                call.query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        for (Map.Entry<String, Route> route : ROUTES.entrySet()) {
            String[] pattern = route.getKey().split("[ /]");
            if (!pattern[0].equals(method) || pattern.length - 1 != call.path.length) {
                continue;
            }
            boolean match = true;
            for (int i = 1; i < pattern.length && match; i++) {
                match = pattern[i].equals("*") || pattern[i].equals(call.path[i - 1]);
            }
            if (!match) {
                continue;
            }
            if (!("|" + OPEN + "|").contains("|" + method + " " + path + "|")) {
                call.user = signedInUser(method, body, authorization);
                if (call.user == null) {
                    return new Gson().toJson(error(1, "not authorised"));
                }
            }
            return new Gson().toJson(route.getValue().answer(call));
        }
        return null;
    }

    /**
     * The user whose token signs the request: Authorization "EvmeTec oauth_signature=..,
     * oauth_timestamp=..,oauth_token=.." where the signature is Base64(HMAC-SHA1(user secret,
     * method + "+" + body + "+" + timestamp + "+" + token)).
     */
    private static JsonObject signedInUser(String method, String body, String authorization) {
        if (authorization == null) {
            return null;
        }
        Map<String, String> fields = new HashMap<>();
        for (String part : authorization.replaceFirst("^EvmeTec ", "").split(",")) {
            String[] kv = part.split("=", 2);
            fields.put(kv[0].trim(), kv.length > 1 ? kv[1].replace("\"", "") : "");
        }
        JsonObject user = usersByToken.get(fields.get("oauth_token"));
        if (user == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(str(user, "userSecret").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String base = method + "+" + body + "+" + fields.get("oauth_timestamp") + "+" + fields.get("oauth_token");
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(fields.get("oauth_signature")) ? user : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Signs a user in (the same one again for the same phone or external id) with a fresh token. */
    private static JsonObject signIn(String id) {
        JsonObject user = usersById.computeIfAbsent(id, k -> {
            JsonObject created = new JsonObject();
            created.add("cards", new JsonArray());
            created.add("ravkavs", new JsonArray());
            return created;
        });
        JsonObject data = new JsonObject();
        data.addProperty("token", UUID.randomUUID().toString());
        data.addProperty("userSecret", Long.toHexString(RANDOM.nextLong()));
        user.addProperty("userSecret", str(data, "userSecret"));
        usersByToken.put(str(data, "token"), user);
        return ok(data);
    }

    /** A top-up for a contract: its token, and a row of purchase_history. */
    private static JsonObject purchase(JsonObject body, String type, String lastDigits) {
        JsonObject contract = body.has("contract_id") ? contract(body.get("contract_id").getAsInt()) : null;
        if (contract == null) {
            return error(2, "contract was not found or is not sold");
        }
        int price = contract.get("price").getAsInt();
        int coupon = 0;
        if (body.has("couponInstituteCode") && body.get("couponInstituteCode").getAsInt() > 0) {
            JsonObject found = find(coupons(str(body, "card_serial")), "couponInstituteCode",
                    body.get("couponInstituteCode").getAsString());
            if (found == null) {
                return error(2, "coupon not found");
            }
            coupon = Math.min(price, found.get("couponValue").getAsInt());
        }
        JsonObject topup = new JsonObject();
        topup.addProperty("kind", "purchase");
        topup.add("contract_id", contract.get("id"));
        topup.add("card_serial", body.get("card_serial"));
        JsonObject data = issue(topup, contract.getAsJsonArray("operators").get(0).getAsInt());

        JsonObject predefined = contract.getAsJsonObject("predefined_contract");
        JsonObject row = new JsonObject();
        row.addProperty("id", nextId++);
        row.addProperty("purchase_date", ZonedDateTime.now().withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        row.add("ravkav_number", body.get("card_serial"));
        row.addProperty("purchase_type", type);
        row.addProperty("total_price", (price - coupon) / 100.0);
        row.addProperty("coupon_amount", coupon / 100.0);
        row.addProperty("ettb_name", str(contract.getAsJsonObject("customer_profile"), "name"));
        row.addProperty("product", str(predefined, "name"));
        row.add("etta_id", contract.get("etta_id"));
        row.add("ettb_id", contract.get("ettb_id"));
        row.addProperty("last_digits", lastDigits);
        history.add(row);
        return ok(data);
    }

    private static JsonObject issue(JsonObject topup, int operator) {
        String token = UUID.randomUUID().toString().replace("-", "");
        topups.put(token, topup);
        JsonObject data = new JsonObject();
        data.addProperty("topupToken", token);
        data.addProperty("operator_id", operator);
        return data;
    }

    /** Sums of the purchases made from one day to another, both included. */
    private static JsonObject sum(LocalDate from, LocalDate to) {
        double credit = 0, cash = 0, coupons = 0;
        int count = 0;
        for (JsonElement each : history) {
            JsonObject row = each.getAsJsonObject();
            LocalDate day = ZonedDateTime.parse(str(row, "purchase_date")).toLocalDate();
            if (day.isBefore(from) || day.isAfter(to)) {
                continue;
            }
            if ("CASH".equals(str(row, "purchase_type"))) {
                cash += row.get("total_price").getAsDouble();
            } else {
                credit += row.get("total_price").getAsDouble();
            }
            coupons += row.get("coupon_amount").getAsDouble();
            count++;
        }
        JsonObject sum = new JsonObject();
        sum.addProperty("credit_amount", credit);
        sum.addProperty("cash_amount", cash);
        sum.addProperty("coupons_amount", coupons);
        sum.addProperty("total_amount", credit + cash);
        sum.addProperty("total_sum", count);
        return sum;
    }

    /** The coupons of a card serial; none for a card the catalogue holds none for. */
    private static JsonArray coupons(String cardSerial) {
        JsonElement coupons = cardSerial == null ? null : CATALOGUE.getAsJsonObject("coupons").get(cardSerial);
        return coupons == null ? new JsonArray() : coupons.getAsJsonArray();
    }

    private static JsonObject contract(int id) {
        return find(CATALOGUE.getAsJsonArray("contracts"), "id", String.valueOf(id));
    }

    private static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement each : list) {
            JsonElement field = each.getAsJsonObject().get(key);
            if (value != null && field != null && !field.isJsonNull() && value.equals(field.getAsString())) {
                return each.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject reply = error(0, "");
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    private static JsonObject error(int code, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("errorCode", code);
        status.addProperty("errorMsg", message);
        return wrap("status", status);
    }
}
