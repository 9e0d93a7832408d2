// Stand-in for the sign-in service's password provider behind androidx.credentials: the
// manifest names it, as credentials-play-services-auth does; it keeps the password saved last.
package androidx.credentials.playservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.CreatePasswordResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.concurrent.Executor;

public class CredentialProviderPlayServicesImpl implements CredentialProvider {

    private final SharedPreferences store;

    public CredentialProviderPlayServicesImpl(Context context) {
        store = context.getSharedPreferences("CredentialProviderPlayServicesImpl", Context.MODE_PRIVATE);
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always true in this stub, whereas the Google Play services provider answers according to
        // whether Play services is available on the device.
        return true;
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        CreatePasswordRequest password = (CreatePasswordRequest) request;
        // Saves straight to shared preferences with no prompt and keeps only this one password,
        // whereas the real provider goes through Google Play services.
        store.edit().putString("id", password.getId()).putString("password", password.getPassword()).apply();
        executor.execute(() -> callback.onResult(new CreatePasswordResponse()));
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String id = store.getString("id", null);
        if (id == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("No password saved")));
        } else {
            PasswordCredential credential = new PasswordCredential(id, store.getString("password", null));
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        }
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        store.edit().clear().apply();
        executor.execute(() -> callback.onResult(null));
    }
}
