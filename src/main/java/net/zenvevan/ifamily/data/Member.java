package net.zenvevan.ifamily.data;

import android.content.Intent;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A family member's full record, as the member screens show and edit it. The health info is the
 * JSON text HealthInfoActivity returns ({"types":[{name,id}],"values":[{type_id,name,id}]}), or ""
 * while it was never entered.
 */
public class Member implements Serializable {
    private int id;
    private String name;
    private String phone;
    private String number;
    private int age;
    private int height;
    private int weight;
    private boolean male;
    private int iconIdx;
    private String healthInfo;
    private String medicalExtra;

    public Member(int id, String name, String phone, String number, int age, int height, int weight,
                  boolean male, int iconIdx, String healthInfo, String medicalExtra) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.number = number;
        this.age = age;
        this.height = height;
        this.weight = weight;
        this.male = male;
        this.iconIdx = iconIdx;
        this.healthInfo = healthInfo == null ? "" : healthInfo;
        this.medicalExtra = medicalExtra == null ? "" : medicalExtra;
    }

    /**
     * Reads the "member" object of a member/member_get reply.
     */
    public static Member fromJson(JSONObject m) throws JSONException {
        return new Member(m.getInt("id"), m.getString("name"), m.getString("phone"), m.getString("number"),
                m.getInt("age"), m.getInt("height"), m.getInt("weight"), m.getInt("sex") == 1,
                m.getInt("icon_idx"), m.getString("health_info"), m.getString("medical_extra"));
    }

    /**
     * The member that fillIntent put in the intent, or null when it holds none.
     */
    public static Member create(Intent intent) {
        return (Member) intent.getSerializableExtra("member");
    }

    public void fillIntent(Intent intent) {
        intent.putExtra("member", this);
    }

    /**
     * One line per category with checked options, e.g. "病史：高血压、糖尿病". Null when the
     * health info was never entered; an empty list when no option is checked.
     */
    public static ArrayList<String> createHealthInfoDisplay(String healthInfo) {
        if (healthInfo == null || healthInfo.isEmpty()) {
            return null;
        }
        try {
            JSONObject info = new JSONObject(healthInfo);
            JSONArray types = info.getJSONArray("types");
            JSONArray values = info.getJSONArray("values");
            Map<Integer, String> typeNames = new HashMap<Integer, String>();
            for (int i = 0; i < types.length(); i++) {
                typeNames.put(types.getJSONObject(i).getInt("id"), types.getJSONObject(i).getString("name"));
            }
            // The values come grouped by category, so the lines keep the category order.
            Map<Integer, String> lines = new LinkedHashMap<Integer, String>();
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);
                int typeId = value.getInt("type_id");
                String line = lines.get(typeId);
                lines.put(typeId, (line == null ? typeNames.get(typeId) + "：" : line + "、") + value.getString("name"));
            }
            return new ArrayList<String>(lines.values());
        } catch (JSONException e) {
            Log.d("Member", "bad health info: " + e);
            return null;
        }
    }

    /**
     * Ids of the checked options in the health info, as HealthInfoActivity takes them in "setItems".
     */
    public static ArrayList<Integer> getHealthItemIds(String healthInfo) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        try {
            JSONArray values = new JSONObject(healthInfo).getJSONArray("values");
            for (int i = 0; i < values.length(); i++) {
                ids.add(values.getJSONObject(i).getInt("id"));
            }
        } catch (JSONException e) {
            Log.d("Member", "no health items: " + e);
        }
        return ids;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getNumber() {
        return number;
    }

    public int getAge() {
        return age;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isMale() {
        return male;
    }

    public int getIconIdx() {
        return iconIdx;
    }

    public String getHealthInfo() {
        return healthInfo;
    }

    public String getMedicalExtra() {
        return medicalExtra;
    }
}
