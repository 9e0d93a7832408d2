/*
 * Exposes Android Credential Manager password saving and retrieval to JavaScript. savePassword and
 * getPassword each build a request, start it on the UI thread of the current activity, and resolve
 * from a callback run on the main executor. Failures and cancellations are resolved with flags
 * rather than rejected; rejection happens only when input or the activity is missing. isAvailable
 * always reports true.
 */
package gr.fenvebex.mobile;

import android.app.Activity;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.Executor;

@CapacitorPlugin(name = "CredentialManager")
public class CredentialManagerPlugin extends Plugin {

    private static final String TAG = "CredentialManager";

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void savePassword(PluginCall call) {
        String username = call.getString("username");
        String password = call.getString("password");

        // Empty strings are rejected like nulls, but values made only of spaces pass.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            call.reject("username and password are required");
            return;
        }

        // The request is started with this activity as its context; with no activity the call is
        // rejected at once and nothing is shown.
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("No activity available");
            return;
        }

        CredentialManager credentialManager =
            CredentialManager.create(getContext());
        CreatePasswordRequest request =
            new CreatePasswordRequest(username, password);

        // Both callbacks run on the main thread through this executor, which is where the call is
        // resolved.
        Executor executor = ContextCompat.getMainExecutor(getContext());

        // The null argument is the optional cancellation signal, so once started the request
        // cannot be cancelled from here.
        activity.runOnUiThread(() -> credentialManager.createCredentialAsync(
            activity, request, null, executor,
            new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                @Override
                public void onResult(CreateCredentialResponse result) {
                    JSObject ret = new JSObject();
                    ret.put("saved", true);
                    call.resolve(ret);
                }

                @Override
                public void onError(CreateCredentialException e) {
                    Log.w(TAG, "savePassword: " + e.getClass().getSimpleName() + " " + e.getMessage());
                    JSObject ret = new JSObject();
                    ret.put("saved", false);
                    // A user cancellation resolves with saved false and no error field, so callers
                    // can tell a dismissal from a real failure.
                    if (!(e instanceof CreateCredentialCancellationException)) {
                        ret.put("error", e.getMessage());
                    }
                    call.resolve(ret);
                }
            }
        ));
    }

    @PluginMethod
    public void getPassword(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("No activity available");
            return;
        }

        CredentialManager credentialManager =
            CredentialManager.create(getContext());
        // Only password credentials are requested from the system.
        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(new GetPasswordOption())
            .build();

        Executor executor = ContextCompat.getMainExecutor(getContext());

        activity.runOnUiThread(() -> credentialManager.getCredentialAsync(
            activity, request, null, executor,
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse response) {
                    JSObject ret = new JSObject();
                    Credential credential = response.getCredential();
                    // Any other credential type in the response is reported as hasCredential
                    // false.
                    if (credential instanceof PasswordCredential) {
                        PasswordCredential pc = (PasswordCredential) credential;
                        ret.put("hasCredential", true);
                        ret.put("username", pc.getId());
                        ret.put("password", pc.getPassword());
                    } else {
                        ret.put("hasCredential", false);
                    }
                    call.resolve(ret);
                }

                @Override
                public void onError(GetCredentialException e) {
                    Log.w(TAG, "getPassword: " + e.getClass().getSimpleName() + " " + e.getMessage());
                    JSObject ret = new JSObject();
                    ret.put("hasCredential", false);
                    // Every failure resolves with hasCredential false: a dismissal adds cancelled
                    // true, having no stored password adds nothing, and any other error adds its
                    // message.
                    if (e instanceof GetCredentialCancellationException) {
                        ret.put("cancelled", true);
                    } else if (e instanceof NoCredentialException) {
                        // benign — no stored password, don't include error
                    } else {
                        ret.put("error", e.getMessage());
                    }
                    call.resolve(ret);
                }
            }
        ));
    }
}
