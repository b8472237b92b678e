/*
 * Defines a one-call Binder interface for agent requests. A caller passes a request JSON string,
 * an API key string and a callback binder, and answers come back through that callback rather than
 * a return value. Stub is the service-side base: asInterface gives a caller the Stub itself when
 * it lives in the same process, otherwise a Proxy. The Proxy writes the arguments into a Parcel,
 * and onTransact reads them back in the same order before calling invoke.
 */
package br.com.evsavo.ninaplayer.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Binder interface that AgentEngineService serves; results come back through the callback. */
public interface IAgentEngine extends IInterface {
    public static final String DESCRIPTOR = "br.com.evsavo.ninaplayer.agent.IAgentEngine";

    void invoke(String requestJson, String apiKey, IAgentEngineCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IAgentEngine {
        /**
         * Equal to IBinder.FIRST_CALL_TRANSACTION, so this call falls in the range whose interface
         * token is checked.
         */
        static final int TRANSACTION_invoke = 1;

        public Stub() {
            attachInterface(this, IAgentEngine.DESCRIPTOR);
        }

        public static IAgentEngine asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Same-process binders return the local object, so invoke runs as a direct call with
            // no parceling.
            IInterface localInterface = binder.queryLocalInterface(IAgentEngine.DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IAgentEngine)) {
                return (IAgentEngine) localInterface;
            }
            return new Proxy(binder);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = IAgentEngine.DESCRIPTOR;
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // Rejects any parcel whose interface token differs from the descriptor the proxy
                // writes.
                data.enforceInterface(descriptor);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_invoke:
                    // Read order must match the write order in Proxy.invoke. Swapping either side
                    // would mix up the request and the key.
                    String requestJson = data.readString();
                    String apiKey = data.readString();
                    IAgentEngineCallback callback = IAgentEngineCallback.Stub.asInterface(data.readStrongBinder());
                    invoke(requestJson, apiKey, callback);
                    // Marks the reply as successful so that the proxy's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAgentEngine {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IAgentEngine.DESCRIPTOR;
            }

            @Override // br.com.evsavo.ninaplayer.agent.IAgentEngine
            public void invoke(String requestJson, String apiKey, IAgentEngineCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IAgentEngine.DESCRIPTOR);
                    _data.writeString(requestJson);
                    _data.writeString(apiKey);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make this a blocking two-way call. It returns once the service's
                    // onTransact finishes, which need not be when the result reaches the callback.
                    this.mRemote.transact(TRANSACTION_invoke, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels are recycled even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
