/*
 * Lazily parses the built-in JSON list of province id and name pairs into one shared array, cached
 * in a static field and returned by each later getProvinces call.
 */
package net.zenvevan.ifamily.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Province {
    private int id;
    private String name;

    private static Province[] provinces;

    public final static String provinceJson = "[{\"id\": 2,\"name\": \"上海\"}, {\"id\": 22,\"name\": \"云南\"}, {\"id\": 12,\"name\": \"内蒙古\"}, {\"id\": 1,\"name\": \"北京\"}, {\"id\": 10,\"name\": \"吉林\"}, {\"id\": 8,\"name\": \"四川\"}, {\"id\": 3,\"name\": \"天津\"}, {\"id\": 27,\"name\": \"宁夏\"}, {\"id\": 16,\"name\": \"安徽\"}, {\"id\": 6,\"name\": \"山东\"}, {\"id\": 30,\"name\": \"山西\"}, {\"id\": 7,\"name\": \"广东\"}, {\"id\": 21,\"name\": \"广西\"}, {\"id\": 28,\"name\": \"新疆\"}, {\"id\": 13,\"name\": \"江苏\"}, {\"id\": 17,\"name\": \"江西\"}, {\"id\": 5,\"name\": \"河北\"}, {\"id\": 18,\"name\": \"河南\"}, {\"id\": 14,\"name\": \"浙江\"}, {\"id\": 19,\"name\": \"湖北\"}, {\"id\": 20,\"name\": \"湖南\"}, {\"id\": 25,\"name\": \"甘肃\"}, {\"id\": 15,\"name\": \"福建\"}, {\"id\": 29,\"name\": \"西藏\"}, {\"id\": 23,\"name\": \"贵州\"}, {\"id\": 9,\"name\": \"辽宁\"}, {\"id\": 4,\"name\": \"重庆\"}, {\"id\": 24,\"name\": \"陕西\"}, {\"id\": 26,\"name\": \"青海\"}, {\"id\": 11,\"name\": \"黑龙江\"}]";

    public static Province[] getProvinces() {
        // The null check means parsing runs only once; if the JSONArray constructor throws,
        // provinces stays null, null is returned, and the next call tries again.
        if (provinces == null) {
            try {
                JSONArray array = new JSONArray(provinceJson);
                // The array is allocated before the loop, so a failure on a later entry leaves
                // null slots, and they are never refilled because provinces is no longer null.
                provinces = new Province[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    provinces[i] = new Province(o.getInt("id"), o.getString("name"));
                }
            } catch (JSONException e) {

            }
        }
        // The cached array itself is returned, so a change one caller makes is seen by all later
        // callers; the order follows the JSON, not the ids, so element 0 has id 2.
        return provinces;
    }

    public Province(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
