/*
 * Stand-in for the app's PHP server: measurements. Uploads of every dataType
 * (uploadDeviceData2.php), history, details, score lists and deletes (userData.php,
 * userDataV2.php), and the reports and paid solutions built from the stored records (report.php).
 *
 * Scoring rules (score 0..100, health_level 1 normal, 2 take care, 3 abnormal):
 * - Blood pressure (BP, BP_BASIC, BP_RISK_WARNING; BP_DYN on its averages):
 *   level 3 when systolic >= 140 or diastolic >= 90; level 2 when systolic >= 120 or diastolic >= 80
 *   or systolic < 90 or diastolic < 60; else 1. score = 100 - |systolic - 115| - |diastolic - 75|.
 *   BP_RISK_WARNING adds stroke_index = 100 - score (at least 1) and heart_burden = systolic * heart rate / 100.
 * - Screening, upper limbs (type 1): d = |systolic_1 - systolic_2|; level 1 when d < 10, 2 when d < 20, else 3;
 *   score = 100 - 2d. Lower limbs (type 2): ankle-brachial index abi = systolic_2 / systolic_1;
 *   level 1 when 0.9 <= abi <= 1.4, 2 when 0.8 <= abi < 0.9, else 3; score = 100 - 200 |abi - 1.1|.
 * - EKG: 200 samples a second, one unsigned byte each; a beat is a rise through
 *   mean + 0.6 (max - mean) at least 0.3 s after the last; heart rate from the first to the last beat.
 *   Fewer than 3 beats: not analysable (analysis_status 0, level 3, score 0). Else level 1 for 60..100/min,
 *   2 for 50..59 or 101..120, else 3; score = 100 - 2 x (distance from 60..100).
 * - Alcohol: index = ((heart rate - 70) + (systolic - diastolic - 40)) x f, f = 1 at 0 hours after drinking,
 *   0.6 at 10, 0.3 at 24, 1 when unknown; kept within 0..100. Level 1 below 20, 2 below 40, else 3;
 *   score = 100 - index.
 * Scores are kept within 0..100. A report whose level is 2 or 3 has a solution (id = the report id),
 * locked until report/unlock_solution charges the data file's solution_fee.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.ReplacementServer.Fail;
import server.ReplacementServer.Member;
import server.ReplacementServer.Record;
import server.ReplacementServer.Req;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static server.ReplacementServer.now;
import static server.ReplacementServer.obj;
import static server.ReplacementServer.ok;

final class HealthData {
    /** dataType -> measurement type, as the history list asks for it. */
    private static final Map<String, Integer> TYPES = Map.of("EKG", 1, "BP", 2, "BP_DYN", 3, "BP_SCREEN", 4,
            "BP_BASIC", 8, "BP_RISK_WARNING", 9, "BP_SCREEN_V2", 10, "EKG_V2", 11, "BP_ALCOHOL", 12, "BP_ALCOHOL_V2", 12);
    /** Keys of the delete requests and of getScoreList's dataType, with the types they cover (reportIds: any). */
    private static final Map<String, Set<Integer>> KINDS = Map.of("ekg", Set.of(1, 11), "bp", Set.of(2, 8, 9),
            "dynBp", Set.of(3), "screenBp", Set.of(4, 10), "reportIds", Set.of());
    private static final Set<String> NOT_DATA = Set.of("action", "dataType", "member_id", "force", "id", "family_version", "ret_type");
    private static final int SAMPLES_PER_SECOND = 200;
    private static final int PAGE = 10;
    private static final String[] LEVELS = {"", "正常", "轻度异常，请注意观察", "异常，建议尽快就医"};

    private final ReplacementServer s;

    HealthData(ReplacementServer server) {
        s = server;
        s.route("uploadDeviceData2/", this::upload);
        s.route("userDataV2/get_history_data", this::history);
        s.route("userDataV2/get_data_detail", q -> ok("data", detail(record(q, q.i("report_id")), "analysis_status")));
        s.route("userDataV2/delete", this::delete);
        s.route("userData/delete", this::delete);
        s.route("userData/getScoreList", this::scores);
        s.route("userData/getBpData", this::bpData);
        s.route("userData/getScreenData", q -> detail(record(q, q.i("id")), "status").put("success", true));
        s.route("userData/getDynBpData", q -> detail(record(q, q.i("id")), "status").put("success", true));
        s.route("userData/getEkgData", q -> detail(record(q, q.i("id")), "status").put("success", true));
        s.route("report/get_user_report", this::report);
        s.route("report/patient_get_solution", this::solution);
        s.route("report/unlock_solution", q -> {
            Record r = solutionRecord(q);
            if (!r.solutionUnlocked) {
                if (!s.charge(q.account, s.config.getDouble("solution_fee"), "解锁健康方案")) throw new Fail(61);
                r.solutionUnlocked = true;
            }
            return ok();
        });
    }

    private JSONObject upload(Req q) throws JSONException {
        String dataType = q.s("dataType");
        if (dataType.equals("MODIFY_BP_DYN")) {
            Record r = record(q, q.i("id"));
            if (r.type != 3) throw new Fail(4);
            String old = r.data.getString("data");
            r.data.put("data", q.s("data"));
            String invalid = analyse(r);
            if (invalid == null) return ok();
            r.data.put("data", old);
            analyse(r);
            throw new Fail(4, invalid);
        }
        Integer type = TYPES.get(dataType);
        if (type == null) throw new Fail(4);
        Member m = s.member(q.account, q.i("member_id"));
        Record r = new Record();
        r.memberId = m.id;
        r.type = type;
        r.dataType = dataType;
        r.data = new JSONObject();
        for (Map.Entry<String, String> e : q.p.entrySet())
            if (!NOT_DATA.contains(e.getKey())) r.data.put(e.getKey(), e.getValue());
        r.time = q.s(type == 3 ? "firstMeasureTime" : "time", now());
        String invalid = analyse(r);
        if (invalid != null) return ok("error", invalid);
        for (Record old : m.records)
            if (old.type == type && old.data.toString().equals(r.data.toString())) throw new Fail(7);   // sent again
        for (Record old : m.records)
            if (type == 1 && !q.s("force", "").equals("1") && old.type == 1 && old.data.getString("data").equals(r.data.getString("data")))
                return ok("id", old.id, "report", obj("needUserConfirmation", "这段心电数据与" + old.time + "上传的相同，仍要保存吗？"));
        r.id = s.nextId();
        m.records.add(r);
        JSONObject report = obj("id", r.id, "score", r.score, "health_level", r.level);
        if (r.result.has("error_msg")) report.put("error", r.result.getString("error_msg"));
        return ok("id", r.id, "report", report);
    }

    /** Computes score, level and the values shown back; returns a text instead when the values are no measurement. */
    private String analyse(Record r) throws JSONException {
        JSONObject d = r.data;
        r.result = new JSONObject();
        switch (r.type) {
            case 2, 8, 9, 12 -> {
                int sys = d.getInt("systolic"), dia = d.getInt("diastolic"), hr = d.getInt("heart_rate");
                if (!valid(sys, dia)) return "测量数据无效，请重新测量";
                String text = String.format("收缩压%dmmHg，舒张压%dmmHg，心率%d次/分钟", sys, dia, hr);
                if (r.type == 12) {
                    int hours = d.optInt("hoursLapsed", -1);
                    double f = hours == 0 ? 1 : hours == 10 ? 0.6 : hours == 24 ? 0.3 : 1;
                    int index = clamp((int) Math.round(((hr - 70) + (sys - dia - 40)) * f));
                    r.result.put("alcohol_index", index);
                    set(r, 100 - index, index < 20 ? 1 : index < 40 ? 2 : 3, text + "，酒精指数" + index);
                } else {
                    bp(r, sys, dia, text);
                }
                if (r.type == 9) {
                    r.result.put("stroke_index", Math.max(1, 100 - r.score));
                    r.result.put("heart_burden", Math.round(sys * hr / 100.0));
                    r.result.put("summary", r.result.getString("summary") + "，卒中风险指数" + r.result.getInt("stroke_index"));
                }
            }
            case 4, 10 -> {
                int s1 = d.getInt("systolic_1"), s2 = d.getInt("systolic_2");
                if (!valid(s1, d.getInt("diastolic_1")) || !valid(s2, d.getInt("diastolic_2"))) return "测量数据无效，请重新测量";
                if (d.getInt("type") == 2) {
                    double abi = (double) s2 / s1;
                    set(r, 100 - (int) Math.round(200 * Math.abs(abi - 1.1)), abi >= 0.9 && abi <= 1.4 ? 1 : abi >= 0.8 && abi < 0.9 ? 2 : 3,
                            String.format("踝臂指数%.2f", abi));
                } else {
                    int diff = Math.abs(s1 - s2);
                    set(r, 100 - 2 * diff, diff < 10 ? 1 : diff < 20 ? 2 : 3, "双臂收缩压差" + diff + "mmHg");
                }
            }
            case 3 -> {
                byte[] b = Base64.getMimeDecoder().decode(d.getString("data"));
                int n = 0, sys = 0, dia = 0, hr = 0;
                for (int k = 0; k + 8 <= b.length; k += 8) {
                    int one = (b[k] & 0xff) * 256 + (b[k + 1] & 0xff);
                    if (!valid(one, b[k + 2] & 0xff)) continue;
                    n++;
                    sys += one;
                    dia += b[k + 2] & 0xff;
                    hr += b[k + 3] & 0xff;
                }
                if (n == 0) return "没有有效的动态血压数据";
                bp(r, sys / n, dia / n, String.format("共%d次测量，平均血压%d/%dmmHg，平均心率%d次/分钟", n, sys / n, dia / n, hr / n));
            }
            default -> {   // 1, 11: EKG
                int hr = heartRate(Base64.getMimeDecoder().decode(d.getString("data")));
                r.result.put("heart_rate", hr);
                r.result.put("analysis_status", hr > 0 ? 1 : 0);
                if (hr == 0) {
                    r.result.put("error_msg", "信号质量差，无法分析，请保持安静后重新测量");
                    set(r, 0, 3, "信号质量差，无法分析");
                } else {
                    int off = hr < 60 ? 60 - hr : Math.max(0, hr - 100);
                    set(r, 100 - 2 * off, off == 0 ? 1 : hr >= 50 && hr <= 120 ? 2 : 3, "平均心率" + hr + "次/分钟");
                }
            }
        }
        return null;
    }

    private static boolean valid(int systolic, int diastolic) {
        return diastolic > 0 && systolic > diastolic && systolic <= 300;
    }

    private static void bp(Record r, int sys, int dia, String text) throws JSONException {
        int level = sys >= 140 || dia >= 90 ? 3 : sys >= 120 || dia >= 80 || sys < 90 || dia < 60 ? 2 : 1;
        set(r, 100 - Math.abs(sys - 115) - Math.abs(dia - 75), level, text);
    }

    private static void set(Record r, int score, int level, String summary) throws JSONException {
        r.score = clamp(score);
        r.level = level;
        r.result.put("summary", summary);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(100, v));
    }

    static int heartRate(byte[] b) {
        if (b.length < SAMPLES_PER_SECOND * 2) return 0;
        double mean = 0;
        int max = 0;
        for (byte v : b) {
            mean += (v & 0xff);
            max = Math.max(max, v & 0xff);
        }
        mean /= b.length;
        if (max - mean < 10) return 0;
        double threshold = mean + 0.6 * (max - mean);
        int beats = 0, first = -1, last = -SAMPLES_PER_SECOND;
        for (int k = 1; k < b.length; k++)
            if ((b[k - 1] & 0xff) < threshold && (b[k] & 0xff) >= threshold && k - last >= SAMPLES_PER_SECOND * 3 / 10) {
                if (first < 0) first = k;
                last = k;
                beats++;
            }
        return beats < 3 ? 0 : (int) Math.round((beats - 1) * 60.0 * SAMPLES_PER_SECOND / (last - first));
    }

    private Record record(Req q, int id) {
        for (Member m : q.account.members.values())
            for (Record r : m.records)
                if (r.id == id) return r;
        throw new Fail(28);
    }

    /** The stored values of a record as the detail screens read them; EKG's status key differs between the two scripts. */
    private JSONObject detail(Record r, String ekgStatusKey) throws JSONException {
        JSONObject d = r.data;
        switch (r.type) {
            case 4, 10 -> {
                JSONObject j = obj("type", d.getInt("type"), "systolic_1", d.getInt("systolic_1"), "diastolic_1", d.getInt("diastolic_1"),
                        "systolic_2", d.getInt("systolic_2"), "diastolic_2", d.getInt("diastolic_2"));
                if (d.getInt("type") == 2) j.put("side", d.getInt("side"));
                return j;
            }
            case 3 -> {
                return obj("data", d.getString("data"));
            }
            case 1, 11 -> {
                JSONObject j = obj("data", d.getString("data"), "measure_time", r.time, ekgStatusKey, r.result.getInt("analysis_status"),
                        "heart_rate", r.result.getInt("heart_rate"));
                if (r.result.has("error_msg")) j.put("error_msg", r.result.getString("error_msg"));
                return j;
            }
            default -> {   // single blood-pressure readings and alcohol
                JSONObject j = obj("id", r.id, "measure_time", r.time, "systolic", d.getInt("systolic"), "diastolic", d.getInt("diastolic"),
                        "heart_rate", d.getInt("heart_rate"), "mean_arterial_pressure", d.getInt("mean_arterial_pressure"));
                if (r.type == 12) return j.put("alcohol_index", r.result.getInt("alcohol_index"));
                return j.put("o2_rate_index", d.optInt("o2_rate_index")).put("stroke_index", r.result.optInt("stroke_index"))
                        .put("heart_burden", r.result.optInt("heart_burden"));
            }
        }
    }

    /** Newest first, ten a page, older than last_id when it is given. */
    private JSONObject history(Req q) throws JSONException {
        Member m = s.member(q.account, q.i("member_id"));
        int lastId = q.i("last_id", 0), type = q.i("measurement_type");
        JSONArray page = new JSONArray();
        boolean all = true;
        for (int k = m.records.size() - 1; k >= 0; k--) {
            Record r = m.records.get(k);
            if (r.type != type || (lastId > 0 && r.id >= lastId)) continue;
            if (page.length() == PAGE) {
                all = false;
                break;
            }
            page.put(obj("id", r.id, "reference_id", r.id, "score", r.score, "health_level", r.level, "time", r.time));
        }
        return ok("load_all", all, "history_data", page);
    }

    /** memberId and one key of KINDS holding a JSON array of record ids. */
    private JSONObject delete(Req q) throws JSONException {
        Member m = s.member(q.account, q.i("memberId"));
        for (String key : KINDS.keySet()) {
            if (!q.p.containsKey(key)) continue;
            JSONArray ids = new JSONArray(q.s(key));
            List<Integer> gone = new ArrayList<>();
            for (int k = 0; k < ids.length(); k++) gone.add(ids.getInt(k));
            m.records.removeIf(r -> gone.contains(r.id));
            return ok();
        }
        throw new Fail(4);
    }

    /** Scores of one kind between two days, both whole days included, oldest first. */
    private JSONObject scores(Req q) throws JSONException {
        Member m = s.member(q.account, q.i("memberId"));
        Set<Integer> types = KINDS.get(q.s("dataType"));
        if (types == null) throw new Fail(4);
        String from = q.s("from"), to = q.s("to") + " 99";
        JSONArray list = new JSONArray();
        for (Record r : m.records)
            if ((types.isEmpty() || types.contains(r.type)) && r.time.compareTo(from) >= 0 && r.time.compareTo(to) <= 0)
                list.put(obj("id", r.id, "score", r.score, "time", r.time));
        return ok("score_list", list);
    }

    /** One blood-pressure record by id, or a member's between start_date and end_date (whole days). */
    private JSONObject bpData(Req q) throws JSONException {
        JSONArray list = new JSONArray();
        if (q.p.containsKey("id")) {
            list.put(detail(record(q, q.i("id")), "status"));
        } else {
            String from = q.s("start_date"), to = q.s("end_date") + " 99";
            for (Record r : s.member(q.account, q.i("member_id")).records)
                if (KINDS.get("bp").contains(r.type) && r.time.compareTo(from) >= 0 && r.time.compareTo(to) <= 0)
                    list.put(detail(r, "status"));
        }
        return ok("data", list);
    }

    private static String title(Record r) {
        return switch (r.type) {
            case 1, 11 -> "心电报告";
            case 3 -> "动态血压报告";
            case 4, 10 -> "血管筛查报告";
            case 9 -> "卒中风险预警报告";
            case 12 -> "酒精指数报告";
            default -> "血压报告";
        };
    }

    private JSONObject report(Req q) throws JSONException {
        Record r = record(q, q.i("reportId"));
        String content = "测量时间：" + r.time + "\n" + r.result.getString("summary") + "\n评分：" + r.score + "\n结论：" + LEVELS[r.level];
        return ok("report", obj("id", r.id, "type", r.dataType, "time", r.time, "score", r.score, "health_level", r.level,
                "title", title(r), "content", content, "solution_id", r.level >= 2 ? r.id : 0));
    }

    private Record solutionRecord(Req q) {
        Record r = record(q, q.i("id"));
        if (r.level < 2) throw new Fail(28);
        return r;
    }

    /** The text is sent while locked as well: the app shows what it got here once its unlock succeeds. */
    private JSONObject solution(Req q) throws JSONException {
        Record r = solutionRecord(q);
        String advice = switch (r.type) {
            case 1, 11 -> "避免浓茶、咖啡和熬夜，保持情绪稳定；如有胸闷、心悸、头晕，请及时就医并做十二导联心电图检查。";
            case 4, 10 -> "两侧血压差或踝臂指数超出正常范围，提示可能有血管狭窄，建议到医院做血管超声检查；戒烟，控制血脂和血糖。";
            case 12 -> "请停止饮酒，多喝水，充分休息；饮酒后24小时内不要驾车，并在酒后24小时复测血压。";
            default -> "保持低盐饮食（每天食盐少于5克），控制体重，每周至少运动150分钟，戒烟限酒；每天固定时间测量血压并记录。";
        };
        if (r.level == 3) advice = "本次结果明显异常，请尽快到医院就诊，遵医嘱治疗。" + advice;
        return ok("solution", "根据您" + r.time + "的" + title(r) + "（" + r.result.getString("summary") + "）：" + advice,
                "reminder", "本方案根据测量数据生成，仅供参考，不能代替医生的诊断。",
                "unlocked", r.solutionUnlocked ? 1 : 0, "fee", s.config.getDouble("solution_fee"));
    }
}
