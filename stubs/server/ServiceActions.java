/*
 * Stand-in for the app's PHP server: the doctor's service. Help levels and service sessions,
 * messages (message.php), calls, chat tokens, service cards and price lists (service.php), and
 * money (finance.php): the balance, its transactions, paid single uses, and WeChat Pay orders,
 * which this stand-in records but never sees paid.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.ReplacementServer.Account;
import server.ReplacementServer.Call;
import server.ReplacementServer.Fail;
import server.ReplacementServer.Member;
import server.ReplacementServer.Message;
import server.ReplacementServer.Req;
import server.ReplacementServer.Session;
import server.ReplacementServer.Transaction;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static server.ReplacementServer.money;
import static server.ReplacementServer.now;
import static server.ReplacementServer.obj;
import static server.ReplacementServer.ok;

final class ServiceActions {
    private final ReplacementServer s;
    private final Set<Integer> usedCards = new HashSet<>();

    ServiceActions(ReplacementServer server) {
        s = server;
        s.route("message/get_session", q -> {
            Session se = s.openSession(s.member(q.account, q.i("memberId")).id);
            return se == null ? ok("sessionId", 0) : ok("sessionId", se.id, "type", se.type);
        });
        s.route("message/get_service_usage", this::usage);
        s.route("message/start_service_session", q -> {
            Member m = s.member(q.account, q.i("memberId"));
            JSONObject level = level(q.i("type"));
            int taken = m.freeUsesTaken.getOrDefault(level.getInt("type"), 0);
            if (taken >= level.getInt("free_uses")) throw new Fail(27);
            Session se = startSession(m, level);
            m.freeUsesTaken.put(level.getInt("type"), taken + 1);
            return ok("id", se.id);
        });
        s.route("message/member_get", this::messages);
        s.route("message/member_add", this::addMessage);
        s.route("message/get_image", q -> {
            for (Member m : q.account.members.values())
                for (Message msg : m.messages)
                    if (msg.id == q.i("id") && !msg.photo.isEmpty()) return ok("data", msg.photo);
            throw new Fail(28);
        });

        s.route("service/getServiceTypes", q -> {
            JSONArray types = new JSONArray();
            JSONArray levels = s.config.getJSONArray("help_levels");
            for (int k = 0; k < levels.length(); k++) {
                JSONObject l = levels.getJSONObject(k);
                types.put(obj("type", l.getInt("type"), "name", l.getString("name"), "price", l.getDouble("price"),
                        "wait_minutes", l.getInt("wait_minutes")));
            }
            return ok("types", types);
        });
        s.route("service/bind_service", this::bindService);
        s.route("service/start_call", q -> {
            Call c = s.newCall(s.member(q.account, q.i("memberId")).id, false);
            return ok("callId", c.id, "channel_name", c.channel, "access_token", c.token);
        });
        s.route("service/answer_call", q -> {
            Call c = call(q);
            if (!c.fromDoctor || !c.state.equals("ringing")) throw new Fail(71, "通话已结束");
            c.state = "answered";
            return ok();
        });
        s.route("service/reject_call", q -> {
            call(q).state = "rejected";
            return ok();
        });
        s.route("service/hangup_call", q -> {
            call(q).state = "ended";
            return ok();
        });
        s.route("service/start_chat", q -> {
            Member m = s.member(q.account, q.i("memberId"));
            Session se = s.openSession(m.id);
            if (se == null) throw new Fail(14);
            return ok("access_token", Long.toHexString(s.random.nextLong()), "uid", String.valueOf(m.id), "peerUid", "doctor" + se.doctorId);
        });

        s.route("finance/get_user_balance", q -> ok("balance", q.account.balance));
        s.route("finance/get_user_transaction", this::transactions);
        s.route("finance/pay_single_usage", this::payOnce);
        s.route("finance/create_wechat_order", this::wechatOrder);
    }

    /** A help level of the data file by its type number; reason 4 for an unknown one. */
    private JSONObject level(int type) throws JSONException {
        JSONArray levels = s.config.getJSONArray("help_levels");
        for (int k = 0; k < levels.length(); k++)
            if (levels.getJSONObject(k).getInt("type") == type) return levels.getJSONObject(k);
        throw new Fail(4);
    }

    /** Reason 15 while the member has an open session; the level's doctor takes the new one. */
    private Session startSession(Member m, JSONObject level) throws JSONException {
        if (s.openSession(m.id) != null) throw new Fail(15);
        Session se = new Session();
        se.id = s.nextId();
        se.memberId = m.id;
        se.type = level.getInt("type");
        se.doctorId = level.getInt("doctor_id");
        s.helpSessions.put(se.id, se);
        return se;
    }

    private JSONObject usage(Req q) throws JSONException {
        Member m = s.member(q.account, q.i("memberId"));
        JSONArray types = new JSONArray();
        JSONArray levels = s.config.getJSONArray("help_levels");
        for (int k = 0; k < levels.length(); k++) {
            JSONObject l = levels.getJSONObject(k);
            types.put(obj("type", l.getInt("type"), "name", l.getString("name"), "total", l.getInt("free_uses"),
                    "used", m.freeUsesTaken.getOrDefault(l.getInt("type"), 0), "price", l.getDouble("price"),
                    "wait_minutes", l.getInt("wait_minutes")));
        }
        return ok("types", types);
    }

    /** Charges the level's price (the data file's, not the one sent) or answers the shortfall in need_amount. */
    private JSONObject payOnce(Req q) throws JSONException {
        Member m = s.member(q.account, q.i("memberId"));
        JSONObject level = level(q.i("type"));
        if (s.openSession(m.id) != null) throw new Fail(15);
        double price = level.getDouble("price");
        if (!s.charge(q.account, price, level.getString("name") + "单次咨询")) return ok("need_amount", money(price - q.account.balance));
        return ok("id", startSession(m, level).id, "wait_minutes", level.getInt("wait_minutes"));
    }

    /**
     * isOld=1: the newest messages, older than lastMsgId when given, newest first; total counts all that match.
     * isOld=0: messages newer than lastMsgId, oldest first.
     */
    private JSONObject messages(Req q) throws JSONException {
        List<Message> all = s.member(q.account, q.i("member_id")).messages;
        boolean old = q.i("isOld", 1) == 1;
        int last = q.i("lastMsgId", 0), limit = q.i("limit", 20), total = 0;
        JSONArray data = new JSONArray();
        for (int k = 0; k < all.size(); k++) {
            Message msg = all.get(old ? all.size() - 1 - k : k);
            if (old ? last > 0 && msg.id >= last : msg.id <= last) continue;
            if (total++ < limit)
                data.put(obj("id", msg.id, "session_id", msg.sessionId, "isOut", msg.isOut ? 1 : 0, "time", msg.time,
                        "msgText", msg.text, "audio", msg.audio, "thumbnail", msg.photo, "seconds", msg.seconds));
        }
        return ok("total", total, "data", data);
    }

    /** A text, a photo (kept as sent and sent back as its own thumbnail) or audio with its length, into the open session. */
    private JSONObject addMessage(Req q) {
        Member m = s.member(q.account, q.i("memberId"));
        Session se = s.helpSessions.get(q.i("sessionId"));
        if (se == null || se.memberId != m.id) throw new Fail(14);
        if (!se.open) throw new Fail(16);
        Message msg = new Message();
        msg.isOut = true;
        msg.sessionId = se.id;
        msg.time = now();
        msg.text = q.s("text", "");
        msg.photo = q.s("photo", "");
        msg.audio = q.s("audio", "");
        msg.seconds = q.i("length", 0);
        if (msg.text.isEmpty() && msg.photo.isEmpty() && msg.audio.isEmpty()) throw new Fail(4);
        msg.id = s.nextId();
        m.messages.add(msg);
        return msg.photo.isEmpty() ? ok("id", msg.id) : ok("id", msg.id, "thumbnail", msg.photo);
    }

    private Call call(Req q) {
        Call c = s.calls.get(q.i("callId"));
        if (c == null || !q.account.members.containsKey(c.memberId)) throw new Fail(28);
        return c;
    }

    /** A service card of the data file gives a member its level and doctor, once: 8 unknown card, 10 used. */
    private JSONObject bindService(Req q) throws JSONException {
        Member m = s.member(q.account, q.i("memberId"));
        int id = q.i("serviceId");
        JSONArray cards = s.config.getJSONArray("service_cards");
        for (int k = 0; k < cards.length(); k++) {
            JSONObject card = cards.getJSONObject(k);
            if (card.getInt("id") != id) continue;
            if (!usedCards.add(id)) throw new Fail(10);
            m.level = card.getInt("level");
            m.doctorId = card.getInt("doctor_id");
            return ok();
        }
        throw new Fail(8);
    }

    /** Newest first, from start, at most limit rows. */
    private JSONObject transactions(Req q) {
        List<Transaction> all = q.account.transactions;
        int start = q.i("start", 0), limit = q.i("limit", 20);
        JSONArray data = new JSONArray();
        for (int k = all.size() - 1 - start; k >= 0 && data.length() < limit; k--) {
            Transaction t = all.get(k);
            data.put(obj("amount", t.amount, "name", t.name, "date", t.date));
        }
        return ok("total", all.size(), "data", data);
    }

    /** Records an unpaid order and answers what the app's PayReq needs, signed as WeChat Pay signs (MD5 with the key). */
    private JSONObject wechatOrder(Req q) throws Exception {
        double amount = q.d("amount");
        if (amount <= 0) throw new Fail(4);
        Account a = q.account;
        JSONObject w = s.config.getJSONObject("wechat");
        String prepay = "wx" + System.currentTimeMillis() + s.nextId();
        String nonce = Long.toHexString(s.random.nextLong());
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String signed = "appid=" + w.getString("appid") + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + w.getString("partnerid")
                + "&prepayid=" + prepay + "&timestamp=" + time + "&key=" + w.getString("key");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        a.orders.add(obj("prepayid", prepay, "amount", money(amount), "time", now(), "paid", false));
        return ok("appid", w.getString("appid"), "partnerid", w.getString("partnerid"), "prepayid", prepay, "package", "Sign=WXPay",
                "noncestr", nonce, "timestamp", time, "sign", String.format("%032X", new BigInteger(1, md5)));
    }
}
