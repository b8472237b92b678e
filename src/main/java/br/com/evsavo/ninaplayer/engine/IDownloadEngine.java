package br.com.evsavo.ninaplayer.engine;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDownloadEngine extends IInterface {
    public static final String DESCRIPTOR = "br.com.evsavo.ninaplayer.engine.IDownloadEngine";

    String runtimeStatus() throws RemoteException;

    void submit(String requestJson, IDownloadEngineCallback callback) throws RemoteException;

    void executeJob(String jobId, IDownloadEngineCallback callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IDownloadEngine {
        static final int TRANSACTION_runtimeStatus = 1;
        static final int TRANSACTION_submit = 2;
        static final int TRANSACTION_executeJob = 3;

        public Stub() {
            attachInterface(this, IDownloadEngine.DESCRIPTOR);
        }

        public static IDownloadEngine asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IDownloadEngine.DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IDownloadEngine)) {
                return (IDownloadEngine) localInterface;
            }
            return new Proxy(binder);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = IDownloadEngine.DESCRIPTOR;
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_runtimeStatus:
                    String _result = runtimeStatus();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case TRANSACTION_submit:
                    String _request = data.readString();
                    submit(_request, IDownloadEngineCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_executeJob:
                    String _jobId = data.readString();
                    executeJob(_jobId, IDownloadEngineCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IDownloadEngine {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IDownloadEngine.DESCRIPTOR;
            }

            @Override // br.com.evsavo.ninaplayer.engine.IDownloadEngine
            public String runtimeStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDownloadEngine.DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_runtimeStatus, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // br.com.evsavo.ninaplayer.engine.IDownloadEngine
            public void submit(String requestJson, IDownloadEngineCallback callback) throws RemoteException {
                transactWithCallback(TRANSACTION_submit, requestJson, callback);
            }

            @Override // br.com.evsavo.ninaplayer.engine.IDownloadEngine
            public void executeJob(String jobId, IDownloadEngineCallback callback) throws RemoteException {
                transactWithCallback(TRANSACTION_executeJob, jobId, callback);
            }

            /**
             * Both calls send one string and the callback's binder, in the order onTransact reads them.
             */
            private void transactWithCallback(int code, String value, IDownloadEngineCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IDownloadEngine.DESCRIPTOR);
                    _data.writeString(value);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
