/*
 * Stand-in for Google's sign-in service (Google Play services behind androidx.credentials'
 * play-services provider), which is not on this machine. The real androidx.credentials library
 * loads it as its credential provider through the manifest's CREDENTIAL_PROVIDER_KEY meta-data.
 * It answers a sign-in only with what a test set through answerWith; with nothing set, there is
 * no credential. It keeps the last request for a test to read.
 */
package androidx.credentials.playservices;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import java.util.concurrent.Executor;

public class CredentialProviderPlayServicesImpl implements CredentialProvider {
    private static Credential answer;
    private static GetCredentialRequest lastRequest;

    public CredentialProviderPlayServicesImpl(Context context) {
    }

    /** A test's own call: the credential that the sign-in service answers with, or null for none. */
    public static void answerWith(Credential credential) {
        answer = credential;
    }

    /** A test's reading: the sign-in request that the service last received. */
    public static GetCredentialRequest lastRequest() {
        return lastRequest;
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Credential credential = answer;
        lastRequest = request;
        executor.execute(() -> {
            if (credential == null) {
                callback.onError(new NoCredentialException("No credential available"));
            } else {
                callback.onResult(new GetCredentialResponse(credential));
            }
        });
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not offered")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
