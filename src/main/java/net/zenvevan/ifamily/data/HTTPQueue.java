package net.zenvevan.ifamily.data;

import android.content.Context;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.zenvevan.ifamily.R;
import net.zenvevan.ifamily.util.PairList;

/**
 * The app's single Volley queue and the server address. getInstance() stays null until init() runs
 * at start-up, which JsonResponseHandler takes as a sign to restart through the splash screen.
 */
public class HTTPQueue {
    private static HTTPQueue sInstance;
    private RequestQueue mRequestQueue;
    private String mServerUrl;

    private HTTPQueue(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
        mServerUrl = context.getString(R.string.server_url);
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new HTTPQueue(context.getApplicationContext());
        }
    }

    public static HTTPQueue getInstance() {
        return sInstance;
    }

    /**
     * The first pair names the script: server_url + php + ".php", then the other pairs in order as
     * the query, e.g. PairList("login","login") + userId gives .../login.php?action=login&userId=..
     */
    public String makeURL(PairList pairs) {
        StringBuilder url = new StringBuilder(mServerUrl).append(pairs.get(0).second).append(".php");
        try {
            for (int i = 1; i < pairs.size(); i++) {
                Pair<String, String> pair = pairs.get(i);
                url.append(i == 1 ? '?' : '&').append(pair.first).append('=')
                        .append(URLEncoder.encode(pair.second, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return url.toString();
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
