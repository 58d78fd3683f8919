/*
 * Stand-in for the payment back end the app talks to (shared/BACKEND.md), which can't be had here:
 * an HTTP server on loopback holding one merchant, one cashier desk bound to a device id, the
 * bursar accounts it is given, and the orders and refunds made through it, in memory. Every answer
 * is computed from what was stored and what the request sent. The payment channels are a plain
 * stand-in inside it: a recognised payment code, a requested QR code or a POS payment is paid at
 * once. The cloud printer of the M2 is a list of print jobs.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class PayServer {
    public static final int PORT = 8686;
    public static final String PLATFORM = "聚合支付平台", MERCHANT = "东门便利店", ADDRESS = "东门路1号",
            TEL = "0571-88886666", CASHIER = "一号收银台", LOGO = "/upload/logo.png";
    static final int MERCHANT_ID = 1, CASHIER_ID = 1;
    static final int PENDING = 0, DONE = 1, REJECTED = 2;

    /** The channels the merchant has opened, the copies each ticket prints, the current app version. */
    public boolean weixin = true, alipay = true, wxDeposit = true;
    public int copies = 1, versionCode = 34;
    /** What was sent to the cloud printer, one job a string. */
    public final List<String> cloudPrints = new ArrayList<>();

    private final String deviceId;
    private final Map<String, Bursar> bursars = new HashMap<>();
    private final Map<String, Bursar> sessions = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private final List<Refund> refunds = new ArrayList<>();
    private Bursar onDuty;
    private int nextId = 1;
    private HttpServer http;

    static class Bursar {
        int id;
        String name, password;
    }

    static class Order {
        int id;
        String transactionId, payType, desc, nickname, openid;
        double money;
        boolean deposit, consumed, reversed, settled;
        long time;
        Bursar bursar;
    }

    static class Refund {
        int id, status;
        Order order;
        double money;
        String desc, outRefundNo, refundId = "", approver = "";
        long createTime, approvalTime, refundTime;
        boolean consume, reverse, settled;
        Bursar proposer;
    }

    /** accounts: user name, password, shown name; three strings an account. */
    public PayServer(String deviceId, String... accounts) {
        this.deviceId = deviceId;
        for (int i = 0; i + 2 < accounts.length; i += 3) {
            Bursar b = new Bursar();
            b.id = bursars.size() + 1;
            b.password = accounts[i + 1];
            b.name = accounts[i + 2];
            bursars.put(accounts[i], b);
        }
    }

    public PayServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::exchange);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    private void exchange(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals(LOGO)) {
                body = logo();
                type = "image/png";
            } else if (path.equals("/update.apk")) {
                body = ("APK " + versionCode).getBytes(StandardCharsets.UTF_8);
                type = "application/vnd.android.package-archive";
            } else {
                Map<String, String> q = params(ex.getRequestURI().getRawQuery());
                q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                String p = path.replaceFirst("^/api/+", "");
                JSONObject answer = route(ex.getRequestMethod(), p, q, ex.getRequestHeaders().getFirst("Authorization"),
                        ex.getRequestHeaders().getFirst("Host"));
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            body = e.toString().getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private JSONObject route(String method, String p, Map<String, String> q, String auth, String host) throws Exception {
        switch (p) {
            case "login": return login(q);
            case "version": case "version/android/true":
                return ok().put("versionCode", versionCode).put("versionName", "2.0." + (versionCode - 30))
                        .put("apkUrl", "http://" + host + "/update.apk");
            case "qrcode": return qrcode(q);
            case "orders/": return qrTicket(q);
            case "getRefundList": return refundList(q);
            case "yunPrintSearchRecord": {
                long from = time(q.get("start")), to = time(q.get("end"));
                cloudPrints.add("对账单 " + summary(o -> o.time >= from && o.time <= to, r -> r.refundTime >= from && r.refundTime <= to, null)
                        .put("from", q.get("start")).put("to", q.get("end")));
                return ok();
            }
        }
        if (p.startsWith("device/")) return device(p.substring(7));
        Bursar me = sessions.get(auth);
        if (me == null) return error("登录已失效，请重新登录");
        onDuty = me;
        switch (p) {
            case "device": return deviceByToken(me);
            case "cashierRecord": return q.containsKey("from") ? records(me, q) : ok().put("data", shift(me));
            case "settlement":
                for (Order o : orders) o.settled = true;
                for (Refund r : refunds) if (r.status == DONE) r.settled = true;
                return ok();
            case "yunPrintCashierRecord":
                cloudPrints.add("交班汇总 " + shift(me));
                return ok();
            case "micropay": case "pos_pay": return pay(me, p.equals("pos_pay"), q);
            case "order_info": return orderInfo(find(q.get("no")));
            case "refund": return requestRefund(me, q);
            case "consume": case "reverse": return settleDeposit(me, p.equals("consume"), q);
            case "refund_todo": {
                JSONArray list = new JSONArray();
                for (Refund r : refunds)
                    if (r.status == PENDING)
                        list.put(new JSONObject().put("id", r.id).put("nickname", r.order.nickname)
                                .put("proposer", r.proposer.name).put("refund_money", money(r.money))
                                .put("create_time", format(r.createTime)));
                return ok().put("data", list);
            }
            case "allow_refund": case "reject_refund": return approve(me, p.equals("allow_refund"), q);
            case "cashierTotal": {
                long from = Long.parseLong(q.get("from")), to = Long.parseLong(q.get("to"));
                return ok().put("data", summary(o -> o.time >= from && o.time <= to, r -> r.refundTime >= from && r.refundTime <= to, me)
                        .put("from", format(from)).put("to", format(to)));
            }
            case "orders": return orderList(q);
        }
        if (p.startsWith("orders/")) return orderInfo(find(p.substring(7)));
        if (p.startsWith("refund/")) return refundInfo(refund(p.substring(7)));
        return error("未知接口：" + method + " " + p);
    }

    // ---- accounts and the device

    private JSONObject login(Map<String, String> q) throws JSONException {
        Bursar b = bursars.get(q.get("username"));
        if (!deviceId.equals(q.get("deviceId"))) return error("设备未注册：" + q.get("deviceId"));
        if (b == null || !b.password.equals(q.get("password"))) return error("用户名或密码错误");
        String token = UUID.randomUUID().toString();
        sessions.put(token, b);
        onDuty = b;
        return ok().put("data", new JSONObject().put("token", token).put("info", new JSONObject()
                .put("bursarName", b.name).put("bursarId", b.id).put("total", openTotal()).put("last", lastPaid())));
    }

    private JSONObject device(String id) throws JSONException {
        if (!deviceId.equals(id)) return error("设备未注册：" + id);
        return ok().put("data", deviceData());
    }

    private JSONObject deviceData() throws JSONException {
        return new JSONObject().put("merchantName", MERCHANT).put("cashierName", CASHIER).put("cashierId", CASHIER_ID)
                .put("merchantId", MERCHANT_ID).put("platformName", PLATFORM).put("logo", LOGO);
    }

    private JSONObject deviceByToken(Bursar me) throws JSONException {
        return ok().put("data", deviceData().put("bursarName", me.name).put("bursarId", me.id)
                .put("total", openTotal()).put("last", lastPaid()).put("must_opt", 0)
                .put("weixin", weixin ? 1 : 0).put("alipay", alipay ? 1 : 0).put("wx_deposit", wxDeposit ? 1 : 0));
    }

    // ---- payments

    private JSONObject qrcode(Map<String, String> q) throws JSONException {
        if (!String.valueOf(MERCHANT_ID).equals(q.get("merchant"))) return error("商户不存在");
        String type = "0".equals(q.get("type")) ? "wx" : "1".equals(q.get("type")) ? "alipay" : "";
        String refused = refusal(type, amount(q.get("money")), false);
        if (refused != null) return error(refused);
        Order o = newOrder(onDuty, type, amount(q.get("money")), false, q.get("desc"), "扫码用户");
        JSONObject answer = ok().put("time", format(o.time));
        String url = (type.equals("wx") ? "weixin://wxpay/bizpayurl?pr=" : "https://qr.alipay.com/") + o.transactionId;
        return type.equals("wx") ? answer.put("code_url", new JSONObject().put("0", url)) : answer.put("code_url", url);
    }

    private JSONObject qrTicket(Map<String, String> q) throws JSONException {
        Order found = null;
        for (Order o : orders)
            if (String.valueOf(CASHIER_ID).equals(q.get("id")) && format(o.time).equals(q.get("time"))) found = o;
        if (found == null) return error("订单不存在");
        return ok().put("total", openTotal()).put("is_deposit", found.deposit ? "1" : "0")
                .put("money", found.money).put("copies", copies).put("payType", payName(found.payType)).put("id", String.valueOf(found.id))
                .put("platform", PLATFORM).put("merchantName", MERCHANT).put("address", ADDRESS).put("tel", TEL)
                .put("cashierName", CASHIER).put("bursarName", found.bursar == null ? "" : found.bursar.name)
                .put("nickname", found.nickname).put("openid", found.openid).put("transactionId", found.transactionId)
                .put("time", format(found.time));
    }

    private JSONObject pay(Bursar me, boolean pos, Map<String, String> q) throws JSONException {
        String code = q.getOrDefault("code", "");
        String type = pos ? "pos" : code.matches("1[0-5]\\d{16}") ? "wx" : code.matches("(2[5-9]|30)\\d{14,22}") ? "alipay" : "";
        if (type.isEmpty()) return error("无法识别的付款码");
        boolean deposit = "1".equals(q.get("deposit"));
        String refused = refusal(type, amount(q.get("money")), deposit);
        if (refused != null) return error(refused);
        Order o = newOrder(me, type, amount(q.get("money")), deposit, q.get("desc"),
                pos ? "刷卡用户" : payName(type) + "用户" + code.substring(code.length() - 4));
        return ok().put("data", new JSONObject().put("money", o.money).put("total_paid", openTotal()).put("copies", copies)
                .put("payType", payName(type)).put("id", String.valueOf(o.id)).put("platform", PLATFORM)
                .put("merchantName", MERCHANT).put("address", ADDRESS).put("tel", TEL).put("cashierName", CASHIER)
                .put("bursarName", me.name).put("nickname", o.nickname).put("openid", o.openid)
                .put("transactionId", o.transactionId).put("time", format(o.time)));
    }

    /** Why a payment can't be taken, or null. */
    private String refusal(String type, double money, boolean deposit) {
        if (!(money > 0)) return "金额错误";
        if (type.equals("wx") && !weixin || type.equals("alipay") && !alipay || type.isEmpty()) return "未开通此支付渠道";
        if (deposit && !wxDeposit) return "未开通押金收款";
        return null;
    }

    private Order newOrder(Bursar b, String type, double money, boolean deposit, String desc, String nickname) {
        Order o = new Order();
        o.id = nextId++;
        o.time = System.currentTimeMillis();
        o.payType = type;
        o.money = Math.round(money * 100) / 100.0;
        o.deposit = deposit;
        o.desc = desc == null ? "" : desc;
        o.bursar = b;
        o.nickname = nickname;
        o.transactionId = (type.equals("wx") ? "4200" : type.equals("alipay") ? "2088" : "9100")
                + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(o.time)) + String.format("%06d", o.id);
        o.openid = type.equals("pos") ? "" : "o" + Integer.toHexString((nickname + o.id).hashCode());
        orders.add(o);
        return o;
    }

    // ---- orders and refunds

    private Order find(String id) {
        for (Order o : orders)
            if (String.valueOf(o.id).equals(id) || o.transactionId.equals(id)) return o;
        return null;
    }

    private Refund refund(String id) {
        for (Refund r : refunds)
            if (String.valueOf(r.id).equals(id)) return r;
        return null;
    }

    private double refunded(Order o, boolean withPending) {
        double sum = 0;
        for (Refund r : refunds)
            if (r.order == o && (r.status == DONE || withPending && r.status == PENDING)) sum += r.money;
        return sum;
    }

    private int refundCount(Order o) {
        int n = 0;
        for (Refund r : refunds) if (r.order == o && r.status == DONE) n++;
        return n;
    }

    /** What may still be refunded: the money less what was refunded or waits for approval. */
    private double refundMax(Order o) {
        return Math.round((o.money - refunded(o, true)) * 100) / 100.0;
    }

    private JSONObject orderInfo(Order o) throws JSONException {
        if (o == null) return error("订单不存在");
        return ok().put("data", new JSONObject().put("id", String.valueOf(o.id)).put("transaction_id", o.transactionId)
                .put("pay_time", format(o.time)).put("pay_type", o.payType).put("money", o.money).put("nickname", o.nickname)
                .put("refund_count", refundCount(o)).put("refund_money", refunded(o, false)).put("platform", PLATFORM)
                .put("merchant_name", MERCHANT).put("cashier_name", CASHIER).put("bursar_name", o.bursar == null ? "" : o.bursar.name)
                .put("cz_address", ADDRESS).put("cz_tel", TEL).put("openid", o.openid).put("is_deposit", o.deposit ? "1" : "0")
                .put("refund_max", refundMax(o)).put("is_consumed", o.consumed ? "1" : "0").put("is_reversed", o.reversed ? "1" : "0"));
    }

    /** The id names the order, or a refund of it (a further refund asked from a refund's page). */
    private JSONObject requestRefund(Bursar me, Map<String, String> q) throws JSONException {
        Order o = find(q.get("id"));
        Refund of = refund(q.get("id"));
        if (o == null && of != null) o = of.order;
        if (o == null) return error("订单不存在");
        double money = amount(q.get("refund"));
        if (!(money > 0)) return error("退款金额错误");
        if (money > refundMax(o) + 0.001) return error("退款金额超出可退金额：" + money(refundMax(o)));
        newRefund(o, money, q.get("desc"), me, PENDING);
        return ok();
    }

    /** Consume takes part of a deposit and gives the rest back; reverse gives all of it back. */
    private JSONObject settleDeposit(Bursar me, boolean consume, Map<String, String> q) throws JSONException {
        Order o = find(q.get("id"));
        if (o == null) return error("订单不存在");
        if (!o.deposit || o.consumed || o.reversed) return error("该订单不是未处理的押金订单");
        double back = refundMax(o);
        if (consume) {
            double taken = amount(q.get("money"));
            if (!(taken >= 0) || taken > back + 0.001) return error("消费金额错误");
            back = back - taken;
            o.consumed = true;
        } else {
            o.reversed = true;
        }
        Refund r = newRefund(o, back, q.get("desc"), me, DONE);
        r.consume = consume;
        r.reverse = !consume;
        r.approver = me.name;
        return ok();
    }

    private Refund newRefund(Order o, double money, String desc, Bursar me, int status) {
        Refund r = new Refund();
        r.id = nextId++;
        r.order = o;
        r.money = Math.round(money * 100) / 100.0;
        r.desc = desc == null ? "" : desc;
        r.proposer = me;
        r.createTime = System.currentTimeMillis();
        r.outRefundNo = "R" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(r.createTime)) + String.format("%06d", r.id);
        r.status = status;
        if (status == DONE) pass(r);
        refunds.add(r);
        return r;
    }

    private void pass(Refund r) {
        r.status = DONE;
        r.approvalTime = r.refundTime = System.currentTimeMillis();
        r.refundId = "RF" + r.order.transactionId.substring(4) + r.id;
    }

    private JSONObject approve(Bursar me, boolean allow, Map<String, String> q) throws JSONException {
        Refund r = refund(q.get("refund_id"));
        if (r == null) return error("退款申请不存在");
        if (r.status != PENDING) return error("该申请已处理");
        r.approver = me.name;
        if (allow) {
            pass(r);
        } else {
            r.status = REJECTED;
            r.approvalTime = System.currentTimeMillis();
        }
        return ok();
    }

    private JSONObject refundInfo(Refund r) throws JSONException {
        if (r == null) return error("退款记录不存在");
        Order o = r.order;
        return ok().put("data", new JSONObject().put("transaction_id", o.transactionId).put("out_refund_no", r.outRefundNo)
                .put("pay_time", format(o.time)).put("platform", PLATFORM).put("pay_type", o.payType).put("money", o.money)
                .put("nickname", o.nickname).put("create_time", format(r.createTime)).put("approval_time", format(r.approvalTime))
                .put("refund_id", r.refundId).put("refund_count", refundCount(o)).put("refund_money", r.money)
                .put("approver", r.approver).put("proposer", r.proposer.name).put("refund_time", format(r.refundTime))
                .put("settlement_refund_fee", r.money).put("sum_refund_money", refunded(o, false)).put("refund_max", refundMax(o))
                .put("merchantName", MERCHANT).put("desc", r.desc).put("cashierName", CASHIER)
                .put("bursarName", o.bursar == null ? "" : o.bursar.name).put("address", ADDRESS).put("tel", TEL)
                .put("openid", o.openid).put("is_consume", r.consume ? "1" : "0").put("is_reverse", r.reverse ? "1" : "0"));
    }

    // ---- summaries and lists

    private JSONObject shift(Bursar me) throws JSONException {
        return summary(o -> !o.settled, r -> !r.settled, me).put("date", format(System.currentTimeMillis()));
    }

    private double openTotal() {
        double sum = 0;
        for (Order o : orders) if (!o.settled) sum += o.money;
        for (Refund r : refunds) if (!r.settled && r.status == DONE) sum -= r.money;
        return Math.round(sum * 100) / 100.0;
    }

    private double lastPaid() {
        for (int i = orders.size() - 1; i >= 0; i--) if (!orders.get(i).settled) return orders.get(i).money;
        return 0;
    }

    /** Counts and sums of the chosen payments and finished refunds, in all and by channel. */
    private JSONObject summary(Predicate<Order> payments, Predicate<Refund> backs, Bursar me) throws JSONException {
        JSONObject d = new JSONObject().put("platform", PLATFORM).put("cashierName", CASHIER).put("bursarName", me == null ? "" : me.name);
        for (String suffix : new String[]{"", "_wx", "_alipay", "_pos"}) {
            String type = suffix.isEmpty() ? null : suffix.substring(1);
            int in = 0, out = 0;
            double income = 0, refund = 0;
            for (Order o : orders)
                if (payments.test(o) && (type == null || o.payType.equals(type))) { in++; income += o.money; }
            for (Refund r : refunds)
                if (r.status == DONE && backs.test(r) && (type == null || r.order.payType.equals(type))) { out++; refund += r.money; }
            d.put("incomeCount" + suffix, in).put("incomeMoney" + suffix, money(income))
                    .put("refundCount" + suffix, out).put("refundMoney" + suffix, money(refund)).put("amount" + suffix, money(income - refund));
        }
        JSONArray list = new JSONArray(), refundlist = new JSONArray();
        for (Order o : orders) if (payments.test(o)) list.put(line(o));
        for (Refund r : refunds) if (r.status == DONE && backs.test(r)) refundlist.put(line(r));
        return d.put("list", list).put("refundlist", refundlist);
    }

    private JSONObject records(Bursar me, Map<String, String> q) throws JSONException {
        long from = Long.parseLong(q.get("from")), to = Long.parseLong(q.get("to"));
        String desc = q.getOrDefault("desc", "");
        Predicate<Order> payments = o -> o.time >= from && o.time <= to && o.desc.contains(desc);
        Predicate<Refund> backs = r -> r.refundTime >= from && r.refundTime <= to && r.order.desc.contains(desc);
        JSONObject d = summary(payments, backs, me).put("from", format(from)).put("to", format(to));
        JSONArray listObject = new JSONArray(), refundObjectList = new JSONArray();
        for (Order o : orders)
            if (payments.test(o))
                listObject.put(new JSONObject().put("id", String.valueOf(o.id)).put("transaction_id", o.transactionId).put("desc", o.desc)
                        .put("money", o.money).put("pay_time", format(o.time)).put("pay_type", o.payType).put("is_deposit", o.deposit ? "1" : "0"));
        for (Refund r : refunds)
            if (r.status == DONE && backs.test(r))
                refundObjectList.put(new JSONObject().put("id", String.valueOf(r.id)).put("refund_id", r.refundId)
                        .put("out_refund_no", r.outRefundNo).put("refund_money", r.money).put("refund_time", format(r.refundTime))
                        .put("pay_type", r.order.payType).put("is_consume", r.consume ? "1" : "0").put("is_reverse", r.reverse ? "1" : "0"));
        return ok().put("data", d.put("listObject", listObject).put("refundObjectList", refundObjectList));
    }

    private JSONObject orderList(Map<String, String> q) throws JSONException, ParseException {
        long from = day(q.get("start")), to = day(q.get("end")) + 86400000L;
        JSONArray data = new JSONArray(), lines = new JSONArray();
        for (Order o : orders)
            if (o.time >= from && o.time < to) {
                data.put(new JSONObject().put("id", o.id).put("transaction_id", o.transactionId).put("nickname", o.nickname)
                        .put("money", o.money).put("pay_time", format(o.time)).put("pay_type", o.payType));
                lines.put(line(o));
            }
        return ok().put("data", data).put("orderlist", lines);
    }

    private JSONObject refundList(Map<String, String> q) throws JSONException, ParseException {
        long from = day(q.get("start")), to = day(q.get("end")) + 86400000L;
        String key = q.getOrDefault("key", "");
        int bursar = Integer.parseInt(q.getOrDefault("bursar", "0"));
        JSONArray list = new JSONArray(), lines = new JSONArray();
        for (Refund r : refunds)
            if (r.status == DONE && r.refundTime >= from && r.refundTime < to && (bursar == 0 || r.proposer.id == bursar)
                    && (r.refundId + r.outRefundNo + r.order.transactionId + r.order.nickname).contains(key)) {
                list.put(new JSONObject().put("id", String.valueOf(r.id)).put("refund_id", r.refundId)
                        .put("nickname", r.order.nickname).put("refund_money", r.money).put("refund_time", format(r.refundTime)));
                lines.put(line(r));
            }
        return ok().put("list", list).put("orderlist", lines);
    }

    private static String line(Order o) {
        return format(o.time).substring(5) + " " + payName(o.payType) + (o.deposit ? "押金" : "收款") + " " + money(o.money);
    }

    private static String line(Refund r) {
        return format(r.refundTime).substring(5) + " " + payName(r.order.payType)
                + (r.consume ? "消费退款" : r.reverse ? "撤单退款" : "退款") + " -" + money(r.money);
    }

    // ---- helpers

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 0).put("errNo", 0);
    }

    private static JSONObject error(String msg) throws JSONException {
        return new JSONObject().put("code", 1).put("errNo", 1).put("msg", msg);
    }

    private static String payName(String type) {
        return type.equals("wx") ? "微信" : type.equals("alipay") ? "支付宝" : "POS机";
    }

    private static double amount(String text) {
        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    private static String money(double m) {
        return String.format(Locale.ROOT, "%.2f", m);
    }

    private static String format(long millis) {
        return millis == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static long time(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text).getTime();
    }

    /** Midnight of a "yyyy-M-d" day; zero-padded days parse too. */
    private static long day(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-M-d").parse(text).getTime();
    }

    private static byte[] logo() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
