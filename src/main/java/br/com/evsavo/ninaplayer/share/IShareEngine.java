/*
 * Defines the binder contract between the share engine service and its clients. The server side
 * extends Stub, whose onTransact maps each transaction code to one interface method, reading
 * arguments from the Parcel. Clients get a Proxy from asInterface, which writes the interface
 * token and the arguments in the same order and waits for the reply. Every call answers with an
 * exception header, and remoteCatalog is the only call that also returns a value. Events flow back
 * separately, through the IShareEngineCallback registered with setCallback.
 */
package br.com.evsavo.ninaplayer.share;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IShareEngine extends IInterface {
    /**
     * Written as the token at the head of every call and checked by the Stub, so both ends must
     * use exactly this string.
     */
    public static final String DESCRIPTOR = "br.com.evsavo.ninaplayer.share.IShareEngine";

    void setCallback(IShareEngineCallback callback) throws RemoteException;

    void host(String alias) throws RemoteException;

    void join(String inviteUri, String alias) throws RemoteException;

    void requestTracks(String idsJson) throws RemoteException;

    void requestPlaylist(String remotePlaylistId) throws RemoteException;

    String remoteCatalog() throws RemoteException;

    void closeSession() throws RemoteException;

    public static abstract class Stub extends Binder implements IShareEngine {
        /**
         * Codes start at 1, which is IBinder.FIRST_CALL_TRANSACTION; Proxy and Stub share these
         * constants, so each code reaches the same method on both ends.
         */
        static final int TRANSACTION_setCallback = 1;
        static final int TRANSACTION_host = 2;
        static final int TRANSACTION_join = 3;
        static final int TRANSACTION_requestTracks = 4;
        static final int TRANSACTION_requestPlaylist = 5;
        static final int TRANSACTION_remoteCatalog = 6;
        static final int TRANSACTION_closeSession = 7;

        public Stub() {
            attachInterface(this, IShareEngine.DESCRIPTOR);
        }

        /**
         * In the same process, queryLocalInterface returns the Stub itself and calls skip
         * parceling; otherwise the binder is wrapped in a Proxy, and a null binder gives null.
         */
        public static IShareEngine asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(IShareEngine.DESCRIPTOR);
            if (localInterface != null && (localInterface instanceof IShareEngine)) {
                return (IShareEngine) localInterface;
            }
            return new Proxy(binder);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = IShareEngine.DESCRIPTOR;
            // Only app call codes carry the token; enforceInterface throws when the token written
            // by the Proxy differs from the descriptor.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // The interface query returns the descriptor without a token check, since it falls
            // outside the call range.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_setCallback:
                    // The binder read here is the callback's Stub on the client side, turned into
                    // a Proxy (or the local object) so the service can call back into it.
                    setCallback(IShareEngineCallback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_host:
                    host(data.readString());
                    break;
                case TRANSACTION_join:
                    // Arguments are read in the order the Proxy wrote them, invite URI first, then
                    // alias; swapping them on one side swaps their meaning.
                    String inviteUri = data.readString();
                    String alias = data.readString();
                    join(inviteUri, alias);
                    break;
                case TRANSACTION_requestTracks:
                    requestTracks(data.readString());
                    break;
                case TRANSACTION_requestPlaylist:
                    requestPlaylist(data.readString());
                    break;
                case TRANSACTION_remoteCatalog:
                    String _result = remoteCatalog();
                    // The exception header goes before the result, matching the Proxy's
                    // readException followed by readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                case TRANSACTION_closeSession:
                    closeSession();
                    break;
                default:
                    // Codes not listed here go to Binder, which handles its own system codes and
                    // returns false for unknown ones.
                    return super.onTransact(code, data, reply, flags);
            }
            // Void calls still write the header, because every Proxy call runs readException on
            // the reply.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IShareEngine {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            // Writes the token and the string arguments in order, makes a blocking call and
            // returns the reply, which the caller recycles.
            private Parcel call(int code, String... args) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IShareEngine.DESCRIPTOR);
                    for (String arg : args) {
                        _data.writeString(arg);
                    }
                    // Flag 0 makes the call synchronous: transact blocks until the Stub has
                    // written the reply.
                    this.mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception that the remote side recorded in the reply, before any
                    // result is read.
                    _reply.readException();
                    return _reply;
                } catch (RemoteException | RuntimeException e) {
                    // The reply is recycled here only on failure; on success it passes to the
                    // caller, which must recycle it.
                    _reply.recycle();
                    throw e;
                } finally {
                    _data.recycle();
                }
            }

            @Override // br.com.evsavo.ninaplayer.share.IShareEngine
            public void setCallback(IShareEngineCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IShareEngine.DESCRIPTOR);
                    // Not sent through call because it writes a binder rather than strings; a null
                    // callback crosses as a null binder, which the Stub's asInterface turns back
                    // into null.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_setCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // br.com.evsavo.ninaplayer.share.IShareEngine
            public void host(String alias) throws RemoteException {
                // The void calls recycle the reply at once, since call has already checked its
                // exception header and nothing else is in it.
                call(TRANSACTION_host, alias).recycle();
            }

            @Override // br.com.evsavo.ninaplayer.share.IShareEngine
            public void join(String inviteUri, String alias) throws RemoteException {
                call(TRANSACTION_join, inviteUri, alias).recycle();
            }

            @Override // br.com.evsavo.ninaplayer.share.IShareEngine
            public void requestTracks(String idsJson) throws RemoteException {
                call(TRANSACTION_requestTracks, idsJson).recycle();
            }

            @Override // br.com.evsavo.ninaplayer.share.IShareEngine
            public void requestPlaylist(String remotePlaylistId) throws RemoteException {
                call(TRANSACTION_requestPlaylist, remotePlaylistId).recycle();
            }

            @Override // br.com.evsavo.ninaplayer.share.IShareEngine
            public String remoteCatalog() throws RemoteException {
                // The reply stays open after call so the result string can be read from it before
                // it is recycled.
                Parcel _reply = call(TRANSACTION_remoteCatalog);
                try {
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                }
            }

            @Override // br.com.evsavo.ninaplayer.share.IShareEngine
            public void closeSession() throws RemoteException {
                call(TRANSACTION_closeSession).recycle();
            }
        }
    }
}
