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
        static final int TRANSACTION_invoke = 1;

        public Stub() {
            attachInterface(this, IAgentEngine.DESCRIPTOR);
        }

        public static IAgentEngine asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(IAgentEngine.DESCRIPTOR);
            if (iin != null && (iin instanceof IAgentEngine)) {
                return (IAgentEngine) iin;
            }
            return new Proxy(obj);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = IAgentEngine.DESCRIPTOR;
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface(descriptor);
            }
            if (code == 1598968902) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_invoke:
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    IAgentEngineCallback _arg2 = IAgentEngineCallback.Stub.asInterface(data.readStrongBinder());
                    invoke(_arg0, _arg1, _arg2);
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
                    this.mRemote.transact(TRANSACTION_invoke, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
