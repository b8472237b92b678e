/*
 * Carries events from the share engine back to its client. The service holds a Proxy to the
 * client's Stub, received through IShareEngine.setCallback. Each onEvent sends one JSON string as
 * transaction 1, with the interface token in front. The client's Stub checks the token, reads the
 * string and hands it to its own onEvent.
 */
package br.com.evsavo.ninaplayer.share;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IShareEngineCallback extends IInterface {
    public static final String DESCRIPTOR = "br.com.evsavo.ninaplayer.share.IShareEngineCallback";

    void onEvent(String eventJson) throws RemoteException;

    public static abstract class Stub extends Binder implements IShareEngineCallback {
        static final int TRANSACTION_onEvent = 1;

        public Stub() {
            attachInterface(this, IShareEngineCallback.DESCRIPTOR);
        }

        /**
         * Returns the local object when the client lives in the same process, otherwise wraps the
         * binder in a Proxy; null stays null.
         */
        public static IShareEngineCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IShareEngineCallback.DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IShareEngineCallback)) {
                return (IShareEngineCallback) localInterface;
            }
            return new Proxy(binder);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = IShareEngineCallback.DESCRIPTOR;
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // Rejects calls whose token is not this descriptor; the interface query below is
                // answered without that check.
                data.enforceInterface(descriptor);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            // The only call code; any other code, including system ones, goes to Binder's own
            // handling.
            if (code == TRANSACTION_onEvent) {
                onEvent(data.readString());
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IShareEngineCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override // br.com.evsavo.ninaplayer.share.IShareEngineCallback
            public void onEvent(String eventJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IShareEngineCallback.DESCRIPTOR);
                    _data.writeString(eventJson);
                    // Flag 0 makes this synchronous: the caller, such as
                    // ShareEngineService.dispatch on the engine thread, waits until the client's
                    // onEvent returns. A dead client surfaces here as RemoteException.
                    this.mRemote.transact(TRANSACTION_onEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
