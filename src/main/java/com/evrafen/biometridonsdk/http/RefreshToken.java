/*
 * Requests a new API token by POSTing key, secret and flow as form fields to restApiURL plus
 * "/clients/init" on a background thread. On a response with data it stores data.attributes.token
 * in the static BiometridOn.sToken and passes it to the callback. A response without data, a parse
 * error or a network error instead calls back with false and a null token. The callback runs on
 * this background thread, and from there CreateProcess and GetCurrentStep start their retry task.
 */
package com.evrafen.biometridonsdk.http;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshToken extends AsyncTask<Void, Void, Void> {
    // executes the /clients/init api call to generate a new token then stores it in BiometridOn.sToken
    private String mRestApiKey, mRestApiSecret, mRestApiFlowId, mRestApiURL;
    /**
     * Told the outcome exactly once per execution, on success or on any failure.
     */
    private RefreshTokenCallback mCallback;
    public RefreshToken(@NonNull String restApiURL, @NonNull String apiKey, @NonNull String apiSecret, @NonNull String apiFlowId, @NonNull RefreshTokenCallback callback) {
        mRestApiURL = restApiURL;
        mRestApiKey = apiKey;
        mRestApiSecret = apiSecret;
        mRestApiFlowId = apiFlowId;
        mCallback = callback;
    }
    @Override
    protected Void doInBackground(Void... voids) {
        OkHttpClient client = new OkHttpClient();
        // Build form request
        RequestBody formBody = new FormBody.Builder()
                .add("key", mRestApiKey)
                .add("secret", mRestApiSecret)
                .add("flow", mRestApiFlowId)
                .build();

        // No Authorization header is sent; the credentials travel only as form fields in the POST
        // body.
        Request request = new Request.Builder().post(formBody).url(mRestApiURL + "/clients/init").build();
        try {
            OkHttpClient clientWithTimeouts = client.newBuilder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();
            Response response = clientWithTimeouts.newCall(request).execute();
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                // The HTTP status is not checked: any JSON body with a data member counts as
                // success, and any other JSON body as failure.
                if (jsonObject.has("data")) {

                    Log.i("Env", "Token refreshed");
                    // A missing attributes or token throws before the assignment, so sToken keeps
                    // its old value and the callback gets false.
                    BiometridOn.sToken = jsonObject.getJSONObject("data").getJSONObject("attributes").getString("token");
                    mCallback.onTokenRefreshed(true, BiometridOn.sToken);
                } else {
                    mCallback.onTokenRefreshed(false, null);
                }
            } catch (JSONException e) {
                // Parse errors here and network errors below report failure with a null token too,
                // so the waiting request tells its caller.
                e.printStackTrace();
                mCallback.onTokenRefreshed(false, null);
            }

        } catch (IOException e) {
            e.printStackTrace();
            mCallback.onTokenRefreshed(false, null);
        }
        // The task itself returns nothing; its result reaches the caller only through mCallback.
        return null;
    }
}
