package br.com.evsavo.ninaplayer.engine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadEngineCallback extends IInterface {
    public static final String DESCRIPTOR = "br.com.evsavo.ninaplayer.engine.IDownloadEngineCallback";

    void onResult(String responseJson) throws RemoteException;

    public static abstract class Stub extends Binder implements IDownloadEngineCallback {
        static final int TRANSACTION_onResult = 1;

        public Stub() {
            attachInterface(this, IDownloadEngineCallback.DESCRIPTOR);
        }

        public static IDownloadEngineCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IDownloadEngineCallback.DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IDownloadEngineCallback)) {
                return (IDownloadEngineCallback) localInterface;
            }
            return new Proxy(binder);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = IDownloadEngineCallback.DESCRIPTOR;
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_onResult:
                    onResult(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDownloadEngineCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IDownloadEngineCallback.DESCRIPTOR;
            }

            @Override // br.com.evsavo.ninaplayer.engine.IDownloadEngineCallback
            public void onResult(String responseJson) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDownloadEngineCallback.DESCRIPTOR);
                    _data.writeString(responseJson);
                    this.mRemote.transact(TRANSACTION_onResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
