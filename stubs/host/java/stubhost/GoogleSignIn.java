// Stands in for the device's Google credential provider behind androidx.credentials' CredentialManager
// (found through a service's CREDENTIAL_PROVIDER_KEY meta-data when no platform credential service exists).
package stubhost;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import java.util.concurrent.Executor;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowServiceManager;
import stubserver.BackendServer;

public final class GoogleSignIn implements CredentialProvider {
    /** The Google account the user picks next; null = the user cancels the sheet. */
    public static volatile String email;

    public GoogleSignIn(Context ctx) {}

    /** Test setup: no platform credential service; this provider declared in the app's package info. */
    public static void install(Context ctx) {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ServiceInfo si = new ServiceInfo();
        si.packageName = ctx.getPackageName();
        si.name = GoogleSignIn.class.getName();
        si.metaData = new Bundle();
        si.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignIn.class.getName());
        Shadows.shadowOf(ctx.getPackageManager()).addOrUpdateService(si);
    }

    @Override public boolean isAvailableOnDevice() { return true; }

    @Override public void onGetCredential(Context c, GetCredentialRequest r, CancellationSignal s, Executor e,
                                          CredentialManagerCallback<GetCredentialResponse, GetCredentialException> cb) {
        String who = email;
        e.execute(() -> {
            if (who == null) { cb.onError(new GetCredentialCancellationException("user cancelled")); return; }
            try {
                cb.onResult(new GetCredentialResponse(new GoogleIdTokenCredential.Builder().setId(who)
                    .setIdToken(BackendServer.googleIdToken(who, "sub-" + who)).build()));
            } catch (Exception x) { cb.onError(new GetCredentialUnknownException(x.getMessage())); }
        });
    }

    @Override public void onCreateCredential(Context c, CreateCredentialRequest r, CancellationSignal s, Executor e,
                                             CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> cb) {
        throw new UnsupportedOperationException();
    }

    @Override public void onClearCredential(ClearCredentialStateRequest r, CancellationSignal s, Executor e,
                                            CredentialManagerCallback<Void, ClearCredentialException> cb) {
        throw new UnsupportedOperationException();
    }
}
