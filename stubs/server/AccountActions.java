/*
 * Stand-in for the app's PHP server: accounts (login.php), family members (member.php), devices
 * and the start-up summary (userDevice.php), and the lookups the data file feeds (doctor.php,
 * medicalHistory.php, promotion.php).
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.ReplacementServer.Account;
import server.ReplacementServer.Device;
import server.ReplacementServer.Fail;
import server.ReplacementServer.Member;
import server.ReplacementServer.Record;
import server.ReplacementServer.Req;

import static server.ReplacementServer.obj;
import static server.ReplacementServer.ok;

/**
 * Registers each route of these server pages on the given server when constructed; handlers read
 * the request through Req (s, i, d, some with defaults) and reject with Fail and a reason number.
 * The routes passed true are the ones whose handlers never read q.account, such as register, login
 * and the password reset.
 */
final class AccountActions {
    /**
     * Member fields besides the name, copied from the request by memberFields with defaults of ""
     * for text and 0 for integers and numbers, so a member has every key memberJson reads.
     */
    private static final String[] TEXT_FIELDS = {"phone", "number", "health_info", "medical_extra"};
    private static final String[] INT_FIELDS = {"age", "sex", "icon_idx", "is_owner"};
    private static final String[] NUMBER_FIELDS = {"height", "weight"};

    private final ReplacementServer s;

    AccountActions(ReplacementServer server) {
        s = server;
        s.route("login/send_register_confirmation_number", true, q -> {
            // Reason 5 when the phone number already has an account; a code is only sent for a
            // number still free.
            if (s.accounts.containsKey(q.s("userId"))) throw new Fail(5);
            s.sendCode(q.s("userId"));
            return ok();
        });
        s.route("login/register", true, this::register);
        s.route("login/login", true, this::login);
        s.route("login/agreement", q -> {
            q.account.agreed = true;
            return ok();
        });
        s.route("login/change_password", q -> {
            if (!q.account.password.equals(q.s("oldPassword"))) throw new Fail(23);
            q.account.password = q.s("newPassword");
            return ok();
        });
        // Same check as for registering: a new login id must not belong to any account, and
        // change_login_id checks it again.
        s.route("login/send_id_confirmation_number", q -> {
            if (s.accounts.containsKey(q.s("userId"))) throw new Fail(5);
            s.sendCode(q.s("userId"));
            return ok();
        });
        s.route("login/change_login_id", q -> {
            String phone = q.s("userId");
            if (s.accounts.containsKey(phone)) throw new Fail(5);
            // useCode runs before the map is touched, so a rejected code leaves the account under
            // its old number; removing the old key before putting the new one keeps the account
            // under a single phone.
            s.useCode(phone, q.s("confirmationNumber"));
            s.accounts.remove(q.account.phone);
            q.account.phone = phone;
            s.accounts.put(phone, q.account);
            return ok();
        });
        s.route("login/send_reset_confirmation_number", true, q -> {
            if (!s.accounts.containsKey(q.s("userId"))) throw new Fail(6);
            s.sendCode(q.s("userId"));
            return ok();
        });
        // Reason 6 when no account has the number; the code is checked against a.phone, the key
        // the account was found under.
        s.route("login/reset_password", true, q -> {
            Account a = s.accounts.get(q.s("userId"));
            if (a == null) throw new Fail(6);
            s.useCode(a.phone, q.s("confirmationNumber"));
            a.password = q.s("password");
            return ok();
        });
        // Pushes go through the push service, not through this server: these only acknowledge and record.
        s.route("login/send_push_keep_alive", q -> ok());
        s.route("login/push_tag_set", q -> {
            q.account.pushTagSet = true;
            return ok();
        });

        s.route("member/member_add", this::addMember);
        // Passing the member's own id lets it keep its name; the whole info object is replaced, so
        // fields left out of the request go back to their defaults.
        s.route("member/member_modify", q -> {
            Member m = s.member(q.account, q.i("memberId"));
            m.info = memberFields(q, m.id);
            return ok();
        });
        s.route("member/member_get", q -> ok("member", memberJson(s.member(q.account, q.i("memberId")), true)));
        s.route("member/delete", q -> {
            Member m = s.member(q.account, q.i("memberId"));
            s.endSession(m.id);
            q.account.members.remove(m.id);
            return ok();
        });

        s.route("userDevice/getUserSummary", this::summary);
        s.route("userDevice/bind", this::bind);

        // loginId is trimmed and, being a String, matched against the doctors' phone numbers;
        // reason 17 when none has it.
        s.route("doctor/get_doctor", q -> {
            JSONObject d = findDoctor(q.s("loginId").trim());
            if (d == null) throw new Fail(17);
            return ok("id", d.getInt("id"), "name", d.getString("name"), "level", d.getInt("level"),
                    "price_factor", d.getDouble("price_factor"));
        });
        s.route("medicalHistory/getTypes", q -> {
            JSONObject h = s.config.getJSONObject("medical_history");
            return ok("types", h.getJSONArray("types"), "options", h.getJSONArray("options"));
        });
        s.route("promotion/get_promotional_url", q -> {
            JSONObject p = s.config.getJSONObject("promotion");
            return ok("mall_url", p.getString("mall_url"), "info_url", p.getString("info_url"),
                    "description", p.getString("description"), "title", p.getString("title"));
        });
    }

    /**
     * Checks run in this order: an existing account gives 3, a password under 6 characters gives 4
     * (for example "abc12", length 5), and any Fail from the code check is turned into 2. Type
     * defaults to 1 when the request has none.
     */
    private JSONObject register(Req q) {
        String phone = q.s("userId");
        if (s.accounts.containsKey(phone)) throw new Fail(3);
        if (q.s("password").length() < 6) throw new Fail(4);
        try {
            s.useCode(phone, q.s("confirmationNumber"));
        } catch (Fail f) {
            throw new Fail(2);
        }
        Account a = new Account();
        a.phone = phone;
        a.password = q.s("password");
        a.type = q.i("type", 1);
        s.accounts.put(phone, a);
        return ok();
    }

    /** Sets the session cookie; need_agreement is there only until login/agreement was sent. */
    private JSONObject login(Req q) throws JSONException {
        Account a = s.accounts.get(q.s("userId"));
        // An unknown number and a wrong password give the same reason 9.
        if (a == null || !a.password.equals(q.s("password"))) throw new Fail(9);
        q.newSession = s.newSession(a);
        // The account's version: that of its bound devices' customer type, 1 without one.
        int version = 1;
        // Example: a BP device of customer_type 2 and no EKG device give version 2; a
        // customer_type of 0 still gives 1, as the maximum starts at 1.
        for (Device d : new Device[]{a.bpDevice, a.ekgDevice})
            if (d != null) version = Math.max(version, d.model.getInt("customer_type"));
        JSONObject reply = ok("type", a.type, "patient_version", version);
        if (!a.agreed) reply.put("need_agreement", 1);
        return reply;
    }

    private JSONObject addMember(Req q) throws JSONException {
        Account a = q.account;
        // With a member_limit of 5, a sixth member is refused with 36 once five exist.
        if (a.members.size() >= s.config.getInt("member_limit")) throw new Fail(36);
        Member m = new Member();
        // Fields are validated before nextId is called, so a refused request takes no id.
        m.info = memberFields(q, 0);
        m.id = s.nextId();
        a.members.put(m.id, m);
        return ok("id", m.id);
    }

    /** The member's editable fields; reason 37 when another member of the account has the name. */
    private JSONObject memberFields(Req q, int memberId) throws JSONException {
        // The name is trimmed before both the empty check (reason 4) and the duplicate check, and
        // names are stored trimmed, so " Ann " clashes with an existing "Ann".
        String name = q.s("name").trim();
        if (name.isEmpty()) throw new Fail(4);
        for (Member other : q.account.members.values())
            if (other.id != memberId && other.info.getString("name").equals(name)) throw new Fail(37);
        JSONObject f = obj("name", name);
        for (String k : TEXT_FIELDS) f.put(k, q.s(k, ""));
        for (String k : INT_FIELDS) f.put(k, q.i(k, 0));
        for (String k : NUMBER_FIELDS) f.put(k, q.d(k, 0));
        return f;
    }

    /**
     * The short form, used by the summary, has id, name, icon, age, level, the count of EKG
     * records (types 1 and 11) and the doctor's icon and level, both 0 when the member's doctor is
     * not in the data file; full adds the personal fields for member_get.
     */
    private JSONObject memberJson(Member m, boolean full) throws JSONException {
        JSONObject doctor = findDoctor(m.doctorId);
        int ekgs = 0;
        for (Record r : m.records) if (r.type == 1 || r.type == 11) ekgs++;
        JSONObject j = obj("id", m.id, "name", m.info.getString("name"), "icon_idx", m.info.getInt("icon_idx"),
                "age", m.info.getInt("age"), "level", m.level, "valid_ekg", ekgs,
                "doctor_icon_idx", doctor == null ? 0 : doctor.getInt("icon"),
                "doctor_level", doctor == null ? 0 : doctor.getInt("level"));
        if (full)
            for (String k : new String[]{"phone", "number", "height", "weight", "sex", "health_info", "medical_extra"})
                j.put(k, m.info.get(k));
        return j;
    }

    private JSONObject summary(Req q) throws JSONException {
        JSONArray members = new JSONArray();
        for (Member m : q.account.members.values()) members.put(memberJson(m, false));
        JSONObject reply = ok("members", members);
        // bp_device and ekg_device appear only for a bound device; keys and devices are paired by
        // index.
        String[] keys = {"bp_device", "ekg_device"};
        Device[] devices = {q.account.bpDevice, q.account.ekgDevice};
        for (int k = 0; k < 2; k++) {
            Device d = devices[k];
            if (d == null) continue;
            reply.put(keys[k], obj("id", d.id, "serial_number", d.serial, "capability", d.model.getInt("capability"),
                    "version", d.model.getInt("version"), "customer_type", d.model.getInt("customer_type"),
                    "model", obj("device_name", d.model.getString("device_name"),
                            "device_model", d.model.getString("device_model"),
                            "bt_device_name", d.model.getString("bt_device_name"))));
        }
        return reply;
    }

    /** Binds by serial number: the model is the one whose prefix starts it, of the type asked (1 BP, 2 EKG); else 32. */
    private JSONObject bind(Req q) throws JSONException {
        // A serial of 5 characters or fewer never binds; models are tried in the data file's order
        // and the first with a matching prefix and device_type wins. Example: "AB12345" with type
        // 2 binds the first model whose prefix "AB" starts it and whose device_type is 2.
        String serial = q.s("serialNumber").trim();
        int type = q.i("type");
        JSONArray models = s.config.getJSONArray("device_models");
        JSONObject model = null;
        for (int k = 0; k < models.length() && model == null; k++) {
            JSONObject m = models.getJSONObject(k);
            if (serial.length() > 5 && serial.startsWith(m.getString("prefix")) && m.getInt("device_type") == type) model = m;
        }
        if (model == null) throw new Fail(32);
        Device d = new Device();
        d.id = s.nextId();
        d.serial = serial;
        d.model = model;
        // A new bind replaces the account's earlier device of that type; any type but 1 is stored
        // as the EKG device.
        if (type == 1) q.account.bpDevice = d;
        else q.account.ekgDevice = d;
        return ok("customerType", model.getInt("customer_type"),
                "device", obj("id", d.id, "capability", model.getInt("capability"),
                        "model", obj("device_name", model.getString("device_name"),
                                "device_model", model.getString("device_model"),
                                "device_type", model.getInt("device_type"),
                                "bt_device_name", model.getString("bt_device_name"),
                                "version", model.getInt("version"))));
    }

    /** A doctor of the data file by phone number (String) or id (Integer); null when none. */
    private JSONObject findDoctor(Object phoneOrId) throws JSONException {
        JSONArray doctors = s.config.getJSONArray("doctors");
        for (int k = 0; k < doctors.length(); k++) {
            JSONObject d = doctors.getJSONObject(k);
            // A String is compared with the phone field, anything else with the id boxed to
            // Integer, so an id passed as another number type such as Long matches nothing.
            if (phoneOrId.equals(phoneOrId instanceof String ? d.getString("phone") : d.getInt("id"))) return d;
        }
        return null;
    }
}
