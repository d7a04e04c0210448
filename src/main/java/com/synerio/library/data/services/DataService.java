package com.synerio.library.data.services;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.synerio.library.data.model.Order;
import com.synerio.library.data.model.Recarga;
import com.synerio.library.utils.ClientUtils;
import com.synerio.library.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's calls. Each is a POST of form fields with the client headers; the answer is a JSON
 * object, handed whole to a MapListener, or an array for the list calls. Listeners run on the main
 * thread.
 */
public class DataService extends BaseService {
    private static DataService mInstance;

    public static DataService getInstance() {
        if (mInstance == null) {
            mInstance = new DataService();
        }
        return mInstance;
    }

    public interface MapListener {
        void onSuccess(Map<String, Object> item);
    }

    public interface ListListener<T> {
        void onSuccess(List<T> items);
    }

    public interface BooleanListener {
        void onSuccess(boolean result, String error);
    }

    public interface ErrorListener {
        void onError(DataServiceException error);
    }

    /**
     * A business error is the server's own refusal, whose message is meant for the user; any other
     * is a network, HTTP or parsing failure.
     */
    public static class DataServiceException extends Exception {
        private final boolean mBusinessError;

        public DataServiceException(String message, boolean businessError, Throwable cause) {
            super(message, cause);
            mBusinessError = businessError;
        }

        public boolean isBusinessError() {
            return mBusinessError;
        }
    }

    public Request<String> initClient(MapListener listener, ErrorListener errorListener) {
        return postMap("init", ClientUtils.clientInfo(), listener, errorListener);
    }

    public void notificationReaded(Map<String, String> data) {
        postMap("notification/read", data, null, null);
    }

    public void notificationDismissed(Map<String, String> data) {
        postMap("notification/dismiss", data, null, null);
    }

    public void uploadToken(String token) {
        postMap("push", fields("token", token), null, null);
    }

    public void requestCode(String mobile, MapListener listener, ErrorListener errorListener) {
        postMap("code/request", fields("mobile", mobile), listener, errorListener);
    }

    public void validateCode(String mobile, String code, MapListener listener, ErrorListener errorListener) {
        Map<String, String> params = fields("mobile", mobile);
        params.put("code", code);
        postMap("code/validate", params, listener, errorListener);
    }

    public void validateCode(String mobile, Map<String, String> credentials, MapListener listener, ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>(credentials);
        params.put("mobile", mobile);
        postMap("code/validate", params, listener, errorListener);
    }

    public void requestProgress(MapListener listener, ErrorListener errorListener) {
        postMap("progress", fields(), listener, errorListener);
    }

    public void impression() {
        postMap("impression", fields(), null, null);
    }

    public void videoVisited(boolean completed, Boolean visited, MapListener listener, ErrorListener errorListener) {
        Map<String, String> params = fields("completed", "" + completed);
        params.put("visited", "" + visited);
        postMap("video/visited", params, listener, errorListener);
    }

    public void requestVideo(boolean interstitial, MapListener listener, ErrorListener errorListener) {
        postMap("video/request", fields(), listener, errorListener);
    }

    public void loadRecharges(final ListListener<Recarga> listener, ErrorListener errorListener) {
        postList("recharges", fields(), new ListListener<Object>() {
            @Override
            public void onSuccess(List<Object> items) {
                List<Recarga> recargas = new ArrayList<>();
                for (Object item : items) {
                    recargas.add(new Recarga((Map<String, Object>) item));
                }
                listener.onSuccess(recargas);
            }
        }, errorListener);
    }

    public void requestProducts(String name, String mobile, final ListListener<Map> listener, ErrorListener errorListener) {
        Map<String, String> params = fields("name", name);
        params.put("mobile", mobile);
        postList("products", params, new ListListener<Object>() {
            @Override
            public void onSuccess(List<Object> items) {
                listener.onSuccess((List) items);
            }
        }, errorListener);
    }

    public void validateRecharge(Order order, final BooleanListener listener, ErrorListener errorListener) {
        postMap("recharge/validate", orderFields(order), new MapListener() {
            @Override
            public void onSuccess(Map<String, Object> item) {
                Object error = item.get("error");
                listener.onSuccess(Boolean.TRUE.equals(item.get("result")), JSONUtils.isNull(error) ? null : error.toString());
            }
        }, errorListener);
    }

    public void requestRecharge(Order order, MapListener listener, ErrorListener errorListener) {
        postMap("recharge", orderFields(order), listener, errorListener);
    }

    public void activationStatus(Map<String, String> status) {
        postMap("activation", status, null, null);
    }

    public void updateSettings(String name, MapListener listener, ErrorListener errorListener) {
        postMap("settings", fields("name", name), listener, errorListener);
    }

    private static Map<String, String> fields(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static Map<String, String> orderFields(Order order) {
        Map<String, String> params = fields("name", order.getName(), "mobile", order.getMobile());
        params.put("top_up_value", "" + order.getTop_up_value());
        return params;
    }

    private Request<String> postMap(String path, Map<String, String> params, final MapListener listener, final ErrorListener errorListener) {
        return post(path, params, new Answer() {
            @Override
            public void onAnswer(Object json) throws JSONException {
                if (listener != null) {
                    listener.onSuccess(JSONUtils.toMap((JSONObject) json));
                }
            }
        }, errorListener);
    }

    /**
     * An object answer to a list call is the server's refusal: its "error" becomes a business
     * error.
     */
    private void postList(String path, Map<String, String> params, final ListListener<Object> listener, final ErrorListener errorListener) {
        post(path, params, new Answer() {
            @Override
            public void onAnswer(Object json) throws JSONException {
                if (json instanceof JSONArray) {
                    listener.onSuccess(JSONUtils.toList((JSONArray) json));
                } else {
                    errorListener.onError(new DataServiceException(((JSONObject) json).optString("error"), true, null));
                }
            }
        }, errorListener);
    }

    private interface Answer {
        void onAnswer(Object json) throws JSONException;
    }

    /**
     * Form fields with a null value are left out: a form can't carry them.
     */
    private Request<String> post(final String path, Map<String, String> params, final Answer answer, final ErrorListener errorListener) {
        final Map<String, String> form = new HashMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() != null) {
                form.put(e.getKey(), e.getValue());
            }
        }
        final Map<String, String> headers = ClientUtils.clientHeaders();
        Log.d("CANDELA", "POST " + path + " " + form);
        StringRequest request = new StringRequest(Request.Method.POST, mBaseUrl + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("CANDELA", "Answer " + path + ": " + response);
                        try {
                            answer.onAnswer(new JSONTokener(response).nextValue());
                        } catch (JSONException | ClassCastException ex) {
                            fail(errorListener, new DataServiceException("Bad answer to " + path, false, ex));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("CANDELA", "Error " + path + ": " + error);
                        fail(errorListener, new DataServiceException("" + error.getMessage(), false, error));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return form;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers;
            }
        };
        return mQueue.add(request);
    }

    private static void fail(ErrorListener errorListener, DataServiceException error) {
        if (errorListener != null) {
            errorListener.onError(error);
        }
    }
}
