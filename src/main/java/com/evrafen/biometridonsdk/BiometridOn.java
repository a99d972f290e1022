/*
 * Holds the REST settings and session token as one shared singleton, and starts every server call
 * of an identity process. init posts the key, secret and flow to /clients/init on a background
 * task, stores the returned token in the static sToken and sets sInitialized. Every later call
 * first checks connectivity through its callback, which must be a Context, then checks isInit. It
 * then hands the base URL, a relative path and sToken to an async task or fragment that reports
 * back through the same callback. So init must succeed before any other call can do more than
 * report NOT_INITIALIZED.
 */
package com.evrafen.biometridonsdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.Orientation;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.helpers.Fingerprint;
import com.evrafen.biometridonsdk.helpers.FormBuilder;
import com.evrafen.biometridonsdk.http.CreateProcess;
import com.evrafen.biometridonsdk.http.GetCurrentStep;
import com.evrafen.biometridonsdk.http.SubmitFile;
import com.evrafen.biometridonsdk.http.SubmitForm;
import com.evrafen.biometridonsdk.http.SubmitIdCard;
import com.evrafen.biometridonsdk.interfaces.OnCameraCallback;
import com.evrafen.biometridonsdk.interfaces.OnInitializationCallback;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.wrappers.CardReaderFragment;
import com.evrafen.biometridonsdk.wrappers.ImageCaptureFragment;
import com.evrafen.biometridonsdk.wrappers.VideoConference;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BiometridOn {

    /**
     * These are set by init as soon as connectivity is confirmed, before the server answers, so
     * their being non-null alone does not mean initialization worked.
     */
    private String mRestApiURL;
    private String mRestApiKey;
    private String mRestApiSecret;
    private String mRestApiFlowId;

    /**
     * sInitialized is only ever set to true, by Initialize on a "data" reply; sToken is written
     * there and read by every later request.
     */
    private static boolean sInitialized = false;
    public static String sToken;

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this one object.
     */
    private static final BiometridOn INSTANCE = new BiometridOn();

	public static BiometridOn getInstance() {
		return INSTANCE;
	}

	public String getRestApiURL() {
		return mRestApiURL;
	}

	public String getRestApiKey() {
		return mRestApiKey;
	}

	public String getRestApiSecret() {
		return mRestApiSecret;
	}

	public String getRestApiFlowId() {
		return mRestApiFlowId;
	}

	/**
	 * All four settings must be non-null and the server must have issued a token. After a failed
	 * first init the fields are set but sInitialized is still false, so this returns false.
	 */
	public Boolean isInit() {
		if(mRestApiURL != null && mRestApiKey != null && mRestApiSecret != null && mRestApiFlowId != null && sInitialized) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * Connectivity is checked before anything is stored; with no network the fields keep their old
     * values and NO_INTERNET is reported at once.
     */
    public void init(@NonNull String api_url, @NonNull String api_key, @NonNull String api_secret, @NonNull String api_flow_id, @NonNull final OnInitializationCallback initializationCallback) {
        if(isInternetAvailable(initializationCallback)){
            mRestApiURL = api_url;
            mRestApiKey = api_key;
            mRestApiSecret = api_secret;
            mRestApiFlowId = api_flow_id;
			// init returns at once; the answer comes through the callback once the server replies.
			new Initialize(mRestApiURL, mRestApiKey, mRestApiSecret, mRestApiFlowId, initializationCallback).execute();
        } else {
            initializationCallback.onInitCallback(false, Errors.NO_INTERNET);
        }
    }

    /**
     * Gets its own copies of the settings and, being a static nested class, holds no reference to
     * the singleton; its only shared writes are the static sToken and sInitialized.
     */
    private static class Initialize extends AsyncTask<Void, Void, Boolean> {

        private String mRestApiURL;
    	private String mRestApiKey;
    	private String mRestApiSecret;
    	private String mRestApiFlowId;
        private OnInitializationCallback initializationCallback;

        private Initialize(@NonNull String api_url, @NonNull String api_key, @NonNull String api_secret, @NonNull String api_flow_id, @NonNull OnInitializationCallback initializationCallback) {
            this.mRestApiURL = api_url;
            this.mRestApiKey = api_key;
            this.mRestApiSecret = api_secret;
            this.mRestApiFlowId = api_flow_id;
            this.initializationCallback = initializationCallback;
        }

        /**
         * doInBackground runs on a worker thread, so every onInitCallback below is called from
         * that thread.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
        	OkHttpClient client = new OkHttpClient();

    		RequestBody formBody = new FormBody.Builder()
    	        .add("key", this.mRestApiKey)
    	        .add("secret", this.mRestApiSecret)
    	        .add("flow", this.mRestApiFlowId)
    	        .build();

        	Request request = new Request.Builder()
        			.post(formBody)
        			.url(this.mRestApiURL + "/clients/init")
        			.build();

        	try {
        		// Read, connect and write are each capped at 15 seconds; a timeout throws
        		// IOException and is reported as NO_INTERNET below.
        		OkHttpClient clientWithTimeouts = client.newBuilder()
        				.readTimeout(15, TimeUnit.SECONDS)
        				.connectTimeout(15, TimeUnit.SECONDS)
        				.writeTimeout(15, TimeUnit.SECONDS)
        				.build();
				Response response = clientWithTimeouts.newCall(request).execute();
				
				try {
					// Reading the body can itself throw IOException, which lands in the outer
					// catch rather than the JSON one.
					JSONObject jsonObject = new JSONObject(response.body().string());
					// the response carries the session token, so only the errors are logged
					Log.e("INIT", jsonObject.has("data") ? "data" : String.valueOf(jsonObject.opt("errors")));
					if(jsonObject.has("data")) {
                        // The token is taken from data.attributes.token; a missing key there
                        // throws JSONException and skips setting sInitialized.
                        sToken = jsonObject.getJSONObject("data").getJSONObject("attributes").getString("token");
                        sInitialized = true;
                        initializationCallback.onInitCallback(true, null);
                    } else if(jsonObject.has("errors")) {
                        JSONArray errors = jsonObject.getJSONArray("errors");
                        // Only the id of the first error is mapped, for example an errors array
                        // whose first id matches no enum entry yields INTERNAL_SERVER_ERROR.
                        initializationCallback.onInitCallback(false, getErrorType(errors.getJSONObject(0).getString("id")));
                    }
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
					// a reply that isn't the expected JSON, or an empty errors array
					initializationCallback.onInitCallback(false, Errors.INTERNAL_SERVER_ERROR);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// the server could not be reached in time
				initializationCallback.onInitCallback(false, Errors.NO_INTERNET);
			}

        	return false;
        }
    }

	/**
	 * Linear search over every Errors constant comparing id with getId(); id must be non-null, and
	 * any unknown id falls back to INTERNAL_SERVER_ERROR.
	 */
	public static Errors getErrorType(String id) {
		for(Errors error : Errors.values()) {
			if(id.equals(error.getId()))
				return error;
		}
		return Errors.INTERNAL_SERVER_ERROR;
	}

    /**
     * Connectivity is tested before initialization, so with no network NO_INTERNET is reported
     * even when init was never called.
     */
    public void createProcess(@NonNull OnProcessCallback processCallback) {
    	if(isInternetAvailable(processCallback)){
	        if(!isInit()) {
	        	processCallback.onCreateProcessCallback(false, null, null, null, Errors.NOT_INITIALIZED);
	        } else {
	        	// The path is relative; CreateProcess receives the base URL separately and is
	        	// given sToken for the request.
	        	String url = "/processes";
				new CreateProcess(mRestApiURL, url, sToken, processCallback).execute();
	        }
		} else {
    		processCallback.onCreateProcessCallback(false, null, null, null, Errors.NO_INTERNET);
    	}
    }

    /**
     * Fetches the step the server holds for process_token, under /processes/{process_token}/step,
     * the path the submit methods also use.
     */
    public void getCurrentStep(@NonNull String process_token, @NonNull OnProcessCallback processCallback) {
    	if(isInternetAvailable(processCallback)){
	        if(!isInit()) {
	        	processCallback.onCurrentStepCallback(false, null, null, Errors.NOT_INITIALIZED);
	        } else {
	        	String url = "/processes/" + process_token + "/step";
				new GetCurrentStep(mRestApiURL, url, sToken, processCallback).execute();
	        }
		} else {
    		processCallback.onCurrentStepCallback(false, null, null, Errors.NO_INTERNET);
    	}

    }

    /**
     * Same request as the overload above, only reporting through the camera callback; an argument
     * implementing both callback interfaces would make a call to getCurrentStep ambiguous at
     * compile time.
     */
    public void getCurrentStep(@NonNull String process_token, @NonNull OnCameraCallback cameraCallback) {
    	if(isInternetAvailable(cameraCallback)){
	        if(!isInit()) {
	        	cameraCallback.onCurrentStepCallback(false, null, null, Errors.NOT_INITIALIZED);
	        }
	        else {
	        	String url = "/processes/" + process_token + "/step";
				new GetCurrentStep(mRestApiURL, url, sToken, cameraCallback).execute();
	        }
		} else {
    		cameraCallback.onCurrentStepCallback(false, null, null, Errors.NO_INTERNET);
    	}
    }

    /**
     * The step path is the same for form, file and ID card submissions; what each request carries
     * is built by the task class given here.
     */
    public void submitForm(@NonNull String process_token, @NonNull FormBuilder formBuilder, @NonNull OnProcessCallback processCallback) {
    	if(isInternetAvailable(processCallback)){
	        if(!isInit()) {
	        	processCallback.onSubmitFormCallback(false, null, null, Errors.NOT_INITIALIZED);
	        }
	        else {
	        	String url = "/processes/" + process_token + "/step";
				new SubmitForm(mRestApiURL, url, sToken, formBuilder, processCallback).execute();
	        }
		} else {
    		processCallback.onSubmitFormCallback(false, null, null, Errors.NO_INTERNET);
    	}
    }

    public void submitFiles(@NonNull String process_token, @NonNull String filepath, @NonNull OnCameraCallback cameraCallback) {
    	if(isInternetAvailable(cameraCallback)){
	        if(!isInit()) {
	        	cameraCallback.onSubmitFileCallback(false, null, null, Errors.NOT_INITIALIZED);
	        }
	        else {
	        	String url = "/processes/" + process_token + "/step";
				new SubmitFile(mRestApiURL, url, sToken, filepath, cameraCallback).execute();
	        }
		} else {
    		cameraCallback.onSubmitFileCallback(false, null, null, Errors.NO_INTERNET);
    	}
    }

    /**
     * Both the front and back image paths go to one SubmitIdCard task.
     */
    public void submitIdCard(@NonNull String process_token, @NonNull String filepath_front, @NonNull String filepath_back, @NonNull OnCameraCallback cameraCallback) {
    	if(isInternetAvailable(cameraCallback)){
	        if(!isInit()) {
	        	cameraCallback.onSubmitIdCardCallback(false, null, null, Errors.NOT_INITIALIZED);
	        }
	        else {
	        	String url = "/processes/" + process_token + "/step";
	    		new SubmitIdCard(mRestApiURL, url, sToken, filepath_front, filepath_back, cameraCallback).execute();
	        }
		} else {
    		cameraCallback.onSubmitIdCardCallback(false, null, null, Errors.NO_INTERNET);
    	}
    }

    /**
     * cameraCallback is cast to Activity both for the connectivity check and for the fragment
     * transaction, so it must be an Activity; orientation may be null and is stored as is.
     */
    public void startCamera(@NonNull StepType step_type, Orientation orientation, int container_id, OnCameraCallback cameraCallback) {
    	if(isInternetAvailable(cameraCallback)){
	        if(!isInit()) {
	        	cameraCallback.onCaptureImageCallback(null, Errors.NOT_INITIALIZED);
	        } else {
	        	Fragment frag = null;
	        	Bundle bundle = new Bundle();
	        	bundle.putSerializable("step_type", step_type);
	        	bundle.putSerializable("orientation", orientation);
	        	// IdCard opens CardReaderFragment, while File and Selfie share
	        	// ImageCaptureFragment; both read "step_type" and "orientation" from the arguments
	        	// bundle.
	        	if(step_type == StepType.IdCard) {
	    			frag = CardReaderFragment.instantiate((Activity) cameraCallback, CardReaderFragment.class.getName());
	    			frag.setArguments(bundle);
	    		} else if(step_type == StepType.File || step_type == StepType.Selfie) {
	    			frag = ImageCaptureFragment.instantiate((Activity) cameraCallback, ImageCaptureFragment.class.getName());
	    			frag.setArguments(bundle);
	    		}
	        	// For any other step type no fragment is made and no callback is called. Otherwise
	        	// the container's fragment is replaced, the change goes on the back stack so Back
	        	// restores the previous one, and the tag step_type.getName() allows a later
	        	// lookup.
	        	if(frag != null) {
	        		((Activity) cameraCallback).getFragmentManager().beginTransaction()
		    				.replace(container_id, frag, step_type.getName())
		    				.addToBackStack(null)
		    				.commit();
	        	}

	        }
		} else {
    		cameraCallback.onCaptureImageCallback(null, Errors.NO_INTERNET);
    	}
    }

    /**
     * Only reached from startVideoConference when neither queue nor video is active;
     * VideoConference.init receives the step path and token.
     */
    private void requestVideoConference(@NonNull String process_token, @NonNull OnCameraCallback cameraCallback) {
    	if(isInternetAvailable(cameraCallback)){
	        if(!isInit()) {
	        	cameraCallback.onVideoConferenceCallback(false, null, null, Errors.NOT_INITIALIZED);
	        }
	        else {
	        	String url = "/processes/" + process_token + "/step";
	        	VideoConference.getInstance().init(url, sToken, cameraCallback);
	        }
		} else {
    		cameraCallback.onVideoConferenceCallback(false, null, null, Errors.NO_INTERNET);
    	}
    }

    private void startConference(int container_id, @NonNull OnCameraCallback cameraCallback) {
		if(isInternetAvailable(cameraCallback)){
            if(!isInit()) {
                cameraCallback.onVideoConferenceCallback(false, null, null, Errors.NOT_INITIALIZED);
            }
            else {
                VideoConference.getInstance().start(container_id, cameraCallback);
            }
        } else {
            cameraCallback.onVideoConferenceCallback(false, null, null, Errors.NO_INTERNET);
        }
    }

    /**
     * The branch follows the two VideoConference flags. For example, inQueue true and inVideo
     * false reports success true with ALREADY_IN_QUEUE, while inVideo true goes to startConference
     * whatever inQueue is.
     */
    public void startVideoConference(int container_id, @NonNull String process_token, @NonNull OnCameraCallback cameraCallback) {
    	boolean inQueue = VideoConference.getInstance().getInQueue();
    	boolean inVideo = VideoConference.getInstance().getInVideo();
    	if(!inQueue && !inVideo) {
    		// Videokonference jeste nebyla vyzadana
    		requestVideoConference(process_token, cameraCallback);
    	} else if(inQueue && !inVideo) {
    		// Videokonference je na serveru ve fronte
    		cameraCallback.onVideoConferenceCallback(true, null, null, Errors.ALREADY_IN_QUEUE);
    	} else {
    		// Probiha videokonference
    		startConference(container_id, cameraCallback);
    	}
    }

    private Fingerprint assembleDeviceFingerprint() {
    	return null;
    }

    /**
     * The callback is cast to Context to reach the connectivity service; getActiveNetworkInfo
     * returns null when no network is active, which counts as offline.
     */
    private boolean isInternetAvailable(OnInitializationCallback context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ((Context) context).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
    private boolean isInternetAvailable(OnProcessCallback context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) ((Context) context).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
    /**
     * Unlike the two overloads above, a failed cast here is caught instead of thrown.
     */
    private boolean isInternetAvailable(OnCameraCallback context) {
    	try {
    		ConnectivityManager connectivityManager = (ConnectivityManager) ((Context) context).getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    	} catch(Exception e) {
    		// the callback may not be a Context; assume a connection then
    		return true;
    	}
	}
}
