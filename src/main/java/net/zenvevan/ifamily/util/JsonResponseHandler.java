/*
 * Sends a JSON request through the shared HTTPQueue and routes the server's reply to a subclass of
 * this handler. A caller builds the query parameters in a PairList, may add a JSON body, and calls
 * sendHTTPRequest. That method checks connectivity, optionally shows a progress dialog and
 * enqueues a Volley request. On any reply or transport error the dialog is cancelled and
 * commonPostProcessing runs first. The reply's "success" flag then picks handleSuccess, its
 * "reason" code picks either a relogin screen or handleFailure, and transport and JSON parsing
 * errors both end in handleSystemError.
 */
package net.zenvevan.ifamily.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import net.zenvevan.ifamily.LoginActivity;
import net.zenvevan.ifamily.R;
import net.zenvevan.ifamily.SplashActivity;
import net.zenvevan.ifamily.data.HTTPQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply handleSuccess; the failure and system-error defaults only show a long
 * toast, and a subclass can override them.
 */
public abstract class JsonResponseHandler {
    /**
     * Server "reason" codes.
     */
    public static final int NO_SESSION=-1;
    /**
     * Also used as the reason when a failed reply carries no "reason" field.
     */
    public static final int SYSTEM_ERROR=1;
    public static final int FAILED_BAD_INVITE_CODE=2;
    public static final int FAILED_CODE_USED=3;
    public static final int FAILED_INVALID_DATA=4;
    public static final int FAILED_DUP_USER=5;
    public static final int FAILED_NOT_EXIST=6;
    public static final int FAILED_DUP_DATA=7;
    public static final int FAILED_INVALID_SERVICE_CODE=8;
    public static final int FAILED_LOGIN=9;
    public static final int FAILED_ACTIVATION_CODE_USED=10;
    /**
     * Has no case in getErrorId, so without a server message it shows the generic system_problem
     * text.
     */
    public static final int FAILED_INVALID_ACTION=11;
    public static final int FAILED_ACTIVATION_AMOUNT=12;
    public static final int FAILED_PAYMENT_NO_MATCH=13;
    public static final int FAILED_SESSION_NOT_FOUND=14;
    public static final int FAILED_SESSION_BUSY=15;
    public static final int FAILED_SESSION_FINISHED=16;
    public static final int FAILED_DOCTOR_NOT_EXIST=17;
    public static final int FAILED_NOT_HEAD_DOCTOR=18;
    public static final int FAILED_NOT_PERMISSION=19;
    public static final int FAILED_WAIT_60S=20;
    public static final int FAILED_SMS_ERROR=21;
    public static final int FAILED_INVALID_CONFIRMATION_CODE=22;
    public static final int FAILED_INVALID_PASSWORD=23;
    public static final int FAILED_WRONG_APP=24;
    public static final int FAILED_DUP_INVITE=25;
    public static final int FAILED_INVALID_USER=26;
    public static final int FAILED_NOT_ENOUGH_BALANCE=27;
    public static final int FAILED_DATA_NOT_EXIST=28;
    public static final int FAILED_BAD_SERIAL_NO=32;
    public static final int FAILED_TOO_MANY_MEMBERS=36;
    public static final int FAILED_DUP_NAME=37;
    /**
     * Like FAILED_INVALID_ACTION, this has no case in getErrorId and falls back to system_problem
     * when the server sends no message.
     */
    public static final int FAILED_UNLOCK_REPORT=60;


    /**
     * Called only when the reply's "success" is true; a JSONException thrown here is caught by the
     * listener and turned into handleSystemError.
     */
    abstract public void handleSuccess(JSONObject response) throws JSONException;
    /**
     * Hook run after the dialog is cancelled and before the outcome callback, for both replies and
     * transport errors; it is not run when sending stops early for lack of a network or queue.
     */
    public void commonPostProcessing() {
    }
    /**
     * The server's own message wins, and only a null message makes the reason go through
     * getErrorId; e.g. reason 5 with no message shows duplicateUser, while reason 5 with message
     * "x" shows "x".
     */
    public void handleFailure(Context context, int reason, String message) {
        if(message==null) {
            Resources resources = context.getResources();
            int errorId = getErrorId(reason);
            if (errorId < 0) return;
            message = resources.getString(errorId);
        }
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();

    }
    /**
     * Default reaction to transport errors, replies whose "success" is missing or malformed, and
     * any JSONException raised while handling a reply.
     */
    public void handleSystemError(Context context) {
        Toast toast = Toast.makeText(context, R.string.system_problem, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * These overloads default noSpinner to false, so the dialog is shown, and timeout to 0, so
     * Volley's default retry policy is kept.
     */
    public static boolean sendHTTPRequest(final Context context, final PairList pairs, JSONObject postData, final JsonResponseHandler handler, int timeout) {
        return sendHTTPRequest(context, pairs, postData, false, handler, timeout);
    }
    public static boolean sendHTTPRequest(final Context context, final PairList pairs, JSONObject postData, final JsonResponseHandler handler) {
        return sendHTTPRequest(context, pairs, postData, false, handler, 0);
    }
    public static boolean sendHTTPRequest(final Context context, final PairList pairs, JSONObject postData, boolean noSpinner, final JsonResponseHandler handler) {
        return sendHTTPRequest(context, pairs, postData, noSpinner, handler, 0);
    }
    /**
     * Returns false only when no connected network exists, after a toast. Otherwise it returns
     * true, even when the request is dropped in favour of the splash screen, so true does not
     * promise that any handler method will run.
     */
    public static boolean sendHTTPRequest(final Context context, final PairList pairs, JSONObject postData, boolean noSpinner, final JsonResponseHandler handler, int timeout) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if(networkInfo == null || ! networkInfo.isConnected()) {
            Toast toast = Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG);
            toast.show();
            return false;
        }

        // Without the queue the request is dropped and no handler callback ever runs; NEW_TASK is
        // set because the context need not be an Activity.
        HTTPQueue queue = HTTPQueue.getInstance();
        if(queue==null) {
            context.startActivity(new Intent(context, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return true;
        }

        // The dialog is built in every case so both listeners can cancel it, but with noSpinner it
        // is never shown; its text depends only on whether a body is posted.
        final ProgressDialog pd = new ProgressDialog(context);
        if(postData!=null)
            pd.setMessage(context.getResources().getString(R.string.upload_data));
        else
            pd.setMessage(context.getResources().getString(R.string.data_transfering));
        if(!noSpinner) {
            pd.setIndeterminate(true);
            pd.show();
        }

        // makeURL turns the pairs into the request URL; with Volley's JsonObjectRequest a null
        // body gives a GET and a non-null body a POST.
        JsonObjectRequest request = new JsonObjectRequest(queue.makeURL(pairs), postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pd.cancel();
                        handler.commonPostProcessing();
                        try {
                            // getBoolean throws if "success" is missing or not a boolean, which
                            // sends the reply to handleSystemError.
                            Boolean success = response.getBoolean("success");
                            if (success) {
                                handler.handleSuccess(response);
                            } else {
                                int reason = SYSTEM_ERROR;
                                if (response.has("reason"))
                                    reason = response.getInt("reason");
                                // NO_SESSION means the session is gone, so the login screen opens
                                // with "relogin" and handleFailure is not called. Only an Activity
                                // context can start this intent without NEW_TASK.
                                if(reason==NO_SESSION) {
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    intent.putExtra("relogin", true);
                                    context.startActivity(intent);
                                    return;
                                }
                                // A null message makes handleFailure fall back to the reason's
                                // localized text.
                                String msg = null;
                                if(response.has("message")) {
                                    msg = response.getString("message");
                                }
                                handler.handleFailure(context, reason, msg);
                            }
                        } catch (JSONException e) {
                            // Reached by a bad "success" or "reason" value, a non-string
                            // "message", or a JSONException thrown by handleSuccess.
                            Log.d("JSONRESPONSE", "response exception:"+e.toString());
                            handler.handleSystemError(context);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)  {
                        // Fires on Volley errors such as a timeout, an HTTP error status or an
                        // unparseable body; no reason code or server message reaches the handler
                        // here.
                        pd.cancel();
                        handler.commonPostProcessing();
                        handler.handleSystemError(context);
                    }
                }
        );

        // The timeout is given in seconds; e.g. 30 gives an initial timeout of 30000 ms with
        // Volley's default retry count and backoff, while zero or less keeps the request's default
        // policy.
        if(timeout>0) request.setRetryPolicy(new DefaultRetryPolicy(timeout*1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.addToRequestQueue(request);
        return true;
    }


    /**
     * Maps a reason code to a string resource id. Unlisted codes, including SYSTEM_ERROR and
     * FAILED_SESSION_BUSY, use system_problem.
     */
    private static int getErrorId(int reason) {
        // Fallback returned for every reason without a case below, e.g. 15 or 60.
        int id = R.string.system_problem;
        switch(reason) {
            case FAILED_DUP_USER:
                id = R.string.duplicateUser;
                break;
            case FAILED_BAD_INVITE_CODE:
                id = R.string.registration_failed_code;
                break;
            case FAILED_CODE_USED:
                id = R.string.registration_failed_bound;
                break;
            case FAILED_INVALID_DATA:
                id = R.string.inputError;
                break;
            case FAILED_BAD_SERIAL_NO:
                id = R.string.badSerialNo;
                break;
            case FAILED_INVALID_SERVICE_CODE:
                id = R.string.invalid_activation_code;
                break;
            case FAILED_ACTIVATION_CODE_USED:
                id = R.string.activation_code_used;
                break;
            case FAILED_ACTIVATION_AMOUNT:
                id = R.string.incorrect_amount;
                break;
            case FAILED_SMS_ERROR:
                id = R.string.sms_failed;
                break;
            case FAILED_WAIT_60S:
                id = R.string.wait_for_60s;
                break;
            case FAILED_NOT_EXIST:
                id = R.string.userNotExist;
                break;
            case FAILED_PAYMENT_NO_MATCH:
                id = R.string.payment_no_match;
                break;
            case FAILED_SESSION_NOT_FOUND:
                id = R.string.session_not_found;
                break;
            case FAILED_LOGIN:
                id = R.string.login_failed_try_again;
                break;
            case FAILED_DUP_DATA:
                id = R.string.duplicateData;
                break;
            case FAILED_INVALID_CONFIRMATION_CODE:
                id = R.string.invalid_confirmation;
                break;
            case FAILED_INVALID_PASSWORD:
                id = R.string.error_invalid_password;
                break;
            case FAILED_WRONG_APP:
                id = R.string.wrong_app;
                break;
            case FAILED_DUP_INVITE:
                id = R.string.dup_invite;
                break;
            case FAILED_INVALID_USER:
                id = R.string.invalid_user;
                break;
            case FAILED_NOT_ENOUGH_BALANCE:
                id = R.string.not_enough_balance;
                break;
            case FAILED_DATA_NOT_EXIST:
                id = R.string.data_not_exist;
                break;
            case FAILED_SESSION_FINISHED:
                id = R.string.session_finished;
                break;
            case FAILED_TOO_MANY_MEMBERS:
                id = R.string.too_many_members;
                break;
            case FAILED_DUP_NAME:
                id = R.string.duplicatedName;
                break;
            case FAILED_DOCTOR_NOT_EXIST:
                id = R.string.no_such_doctor;
                break;
            case FAILED_NOT_HEAD_DOCTOR:
                id = R.string.not_head_doctor;
                break;
            case FAILED_NOT_PERMISSION:
                id = R.string.no_permission;
                break;
        }
        return id;
    }
}
