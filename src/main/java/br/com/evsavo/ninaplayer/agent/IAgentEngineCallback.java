/*
 * Carries the outcome of a request across Binder IPC as a request id plus either a result or an
 * error JSON string. Stub is the receiving side: onTransact checks the interface token, reads the
 * two strings and dispatches by transaction code to onSuccess or onFailure. Proxy is the sending
 * side: it writes the token and the same two strings in the same order, calls transact
 * synchronously and rethrows any exception the remote side wrote back. asInterface returns the
 * local object when the binder lives in this process, otherwise it wraps the binder in a Proxy.
 */
package br.com.evsavo.ninaplayer.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAgentEngineCallback extends IInterface {
    public static final String DESCRIPTOR = "br.com.evsavo.ninaplayer.agent.IAgentEngineCallback";

    void onFailure(String requestId, String errorJson) throws RemoteException;

    void onSuccess(String requestId, String resultJson) throws RemoteException;

    /**
     * Receivers subclass this and implement onSuccess and onFailure; the Binder machinery calls
     * them through onTransact.
     */
    public static abstract class Stub extends Binder implements IAgentEngineCallback {
        /**
         * Proxy and Stub must agree on these codes: onSuccess is 1 (FIRST_CALL_TRANSACTION) and
         * onFailure is 2, so renumbering breaks peers built with the other numbering.
         */
        static final int TRANSACTION_onFailure = 2;
        static final int TRANSACTION_onSuccess = 1;

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface find it, so
            // in-process callers get it directly instead of a Proxy.
            attachInterface(this, IAgentEngineCallback.DESCRIPTOR);
        }

        /**
         * A null binder yields null; a binder of another interface type falls through to a Proxy.
         */
        public static IAgentEngineCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IAgentEngineCallback.DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IAgentEngineCallback)) {
                return (IAgentEngineCallback) localInterface;
            }
            return new Proxy(binder);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = IAgentEngineCallback.DESCRIPTOR;
            // Only codes in the user call range carry a token; enforceInterface rejects data whose
            // token does not match the descriptor.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // For IBinder.INTERFACE_TRANSACTION the caller asks for the descriptor and gets it
            // without a token check.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_onSuccess:
                    // Reads must follow the Proxy's write order: request id first, then the
                    // payload.
                    String successRequestId = data.readString();
                    String resultJson = data.readString();
                    onSuccess(successRequestId, resultJson);
                    // Marks success so the Proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFailure:
                    String failureRequestId = data.readString();
                    String errorJson = data.readString();
                    onFailure(failureRequestId, errorJson);
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder's default handling, which may return false.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAgentEngineCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IAgentEngineCallback.DESCRIPTOR;
            }

            @Override // br.com.evsavo.ninaplayer.agent.IAgentEngineCallback
            public void onSuccess(String requestId, String resultJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAgentEngineCallback.DESCRIPTOR);
                    _data.writeString(requestId);
                    _data.writeString(resultJson);
                    // Flags 0 make this a blocking two-way call that waits for the remote method
                    // to finish.
                    this.mRemote.transact(TRANSACTION_onSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // br.com.evsavo.ninaplayer.agent.IAgentEngineCallback
            public void onFailure(String requestId, String errorJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAgentEngineCallback.DESCRIPTOR);
                    _data.writeString(requestId);
                    _data.writeString(errorJson);
                    this.mRemote.transact(TRANSACTION_onFailure, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * A no-op implementation whose asBinder returns null, so it has no Binder to pass to another
     * process.
     */
    class Default implements IAgentEngineCallback {
        @Override // br.com.evsavo.ninaplayer.agent.IAgentEngineCallback
        public void onSuccess(String requestId, String resultJson) throws RemoteException {
        }

        @Override // br.com.evsavo.ninaplayer.agent.IAgentEngineCallback
        public void onFailure(String requestId, String errorJson) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
