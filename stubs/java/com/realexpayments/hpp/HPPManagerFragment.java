// Stand-in for the Realex hosted payment page library (rxp-hpp-android 1.x, not served by the
// registry): the payment page, a plain view with Pay and Cancel in place of the card form.
// It posts the request fields (form-encoded) to the request producer URL the app gives it. Pay
// then answers unpaid through the listener's failure unless HPPManager.policy says paid; when paid
// it posts the signed request, with its result, to the response consumer URL as hppResponse and
// completes with the consumer's answer, made into the type the listener's
// hppManagerCompletedWithResult takes (through that type's constructor from a JSONObject).
// Cancel answers through hppManagerCancelled. Every answer goes to the hosting activity, and the
// page closes itself (its fragment is removed) as it answers.
package com.realexpayments.hpp;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public class HPPManagerFragment extends Fragment {

    HPPManager manager;

    private HPPManagerListener listener;
    private JSONObject producedRequest;
    private TextView status;
    private Button pay;

    private interface Answer {
        void received(JSONObject json);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof HPPManagerListener)) {
            throw new ClassCastException(activity + " must implement HPPManagerListener");
        }
        listener = (HPPManagerListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout page = new LinearLayout(getActivity());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFFFFFFFF);
        page.setPadding(32, 32, 32, 32);

        status = new TextView(getActivity());
        status.setTextColor(0xFF000000);
        status.setText("Loading Payment Page...");
        page.addView(status);

        pay = new Button(getActivity());
        pay.setText("Pay");
        pay.setEnabled(false);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay.setEnabled(false);
                if (!HPPManager.policy.test(producedRequest)) {
                    Log.i("INFO", "[HPP stand-in] Payment declined for order [" + producedRequest.optString("ORDER_ID") + "]");
                    close().hppManagerFailedWithError(new HPPError(HPPManager.DECLINED));
                    return;
                }
                JSONObject hppResponse = new JSONObject();
                try {
                    hppResponse = new JSONObject(producedRequest.toString()).put("RESULT", "00");
                } catch (Exception e) {
                    Log.i("INFO", "[HPP stand-in] " + e);
                }
                post(manager.hppResponseConsumerURL, Collections.singletonMap("hppResponse", hppResponse.toString()), new Answer() {
                    @Override
                    public void received(JSONObject json) {
                        Object result;
                        try {
                            result = result(json);
                        } catch (Exception e) {
                            close().hppManagerFailedWithError(new HPPError("The payment result could not be read: " + e));
                            return;
                        }
                        close().hppManagerCompletedWithResult(result);
                    }
                });
            }
        });
        page.addView(pay);

        Button cancel = new Button(getActivity());
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close().hppManagerCancelled();
            }
        });
        page.addView(cancel);

        post(manager.hppRequestProducerURL, manager.requestFields, new Answer() {
            @Override
            public void received(JSONObject json) {
                producedRequest = json;
                status.setText("Card payment of " + json.optString("AMOUNT") + " (" + json.optString("CURRENCY") + " minor units), order " + json.optString("ORDER_ID"));
                pay.setEnabled(true);
            }
        });
        return page;
    }

    /*
     Removes this page, once it has answered, and gives the listener to answer to.
     */
    private HPPManagerListener close() {
        getFragmentManager().beginTransaction().remove(this).commit();
        return listener;
    }

    /*
     The listener's result type, made from the consumer's answer.
     */
    private Object result(JSONObject json) throws Exception {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals("hppManagerCompletedWithResult") && types.length == 1 && types[0] != Object.class) {
                return types[0].getConstructor(JSONObject.class).newInstance(json);
            }
        }
        return json;
    }

    /*
     Posts the fields form-encoded on a background thread; the JSON answer comes back on the main thread.
     A failure goes to the listener's failure. Answers reaching a page no longer shown are dropped.
     */
    private void post(final String url, final Map<String, String> fields, final Answer answer) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                Exception failure = null;
                try {
                    StringBuilder form = new StringBuilder();
                    for (Map.Entry<String, String> field : fields.entrySet()) {
                        if (field.getValue() != null) {
                            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
                        }
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    if (code != 200) {
                        throw new IllegalStateException(body.size() > 0 ? new String(body.toByteArray(), StandardCharsets.UTF_8) : "HTTP " + code + " from " + url);
                    }
                    json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    failure = e;
                }
                final JSONObject received = json;
                final Exception error = failure;
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        if (error != null) {
                            close().hppManagerFailedWithError(new HPPError(error.getMessage()));
                        } else {
                            answer.received(received);
                        }
                    }
                });
            }
        }).start();
    }
}
