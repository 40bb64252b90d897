package com.galvero.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zzs;
import com.google.android.gms.auth.api.signin.internal.zzu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;

/**
 * Host stand-in for the Google sign-in service of the device's Play services app, which
 * GoogleApiClient binds for Auth.GOOGLE_SIGN_IN_API (play-services-auth 16.0.1's service calls):
 * the client connects, signing out and revoking access succeed, and no account is remembered
 * for a silent sign-in. The account choice itself is the sign-in screen's (AppHost.answer).
 */
final class SignInService {

    private SignInService() {
    }

    static void register(Application app) {
        final Binder service = new Binder();
        service.attachInterface(new zzu() {
            @Override
            public void zzc(zzs callback, GoogleSignInOptions options) throws RemoteException {
                callback.zzc(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED));   // silent sign-in
            }

            @Override
            public void zzd(zzs callback, GoogleSignInOptions options) throws RemoteException {
                callback.zze(Status.RESULT_SUCCESS);   // sign out
            }

            @Override
            public void zze(zzs callback, GoogleSignInOptions options) throws RemoteException {
                callback.zzf(Status.RESULT_SUCCESS);   // revoke access
            }

            @Override
            public IBinder asBinder() {
                return service;
            }
        }, "com.google.android.gms.auth.api.signin.internal.ISignInService");
        IGmsServiceBroker.Stub broker = new IGmsServiceBroker.Stub() {
            @Override
            public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws RemoteException {
                callbacks.onPostInitComplete(ConnectionResult.SUCCESS, service, null);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.auth.api.signin.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "com.google.android.gms.auth.api.signin.SignInService"), broker);
    }
}
