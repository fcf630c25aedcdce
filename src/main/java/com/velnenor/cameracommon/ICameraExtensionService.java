/*
 * Defines a two-call Binder interface that reports camera status and a screen-off event across
 * processes. Stub is the receiving side: it unpacks each incoming parcel by transaction code and
 * calls its own implementation. Proxy is the calling side: it packs the arguments, sends them
 * through the remote binder and rethrows any exception the other side wrote back. asInterface
 * picks between a same-process object and a new Proxy. A process-wide fallback, set through
 * setDefaultImpl, receives a call when transact reports that the code was not handled.
 */
package com.velnenor.cameracommon;

public interface ICameraExtensionService extends android.os.IInterface
{
    public abstract void screenOff() throws android.os.RemoteException;

    public abstract void updateCameraStatus(android.content.ContentValues contentvalues) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.velnenor.cameracommon.ICameraExtensionService
    {
        /**
         * Both sides must use the same string: Proxy writes it as the interface token,
         * enforceInterface checks it, and queryLocalInterface looks it up.
         */
        private static final java.lang.String DESCRIPTOR = "com.velnenor.cameracommon.ICameraExtensionService";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION, so renumbering breaks any peer built against
         * the old codes.
         */
        static final int TRANSACTION_updateCameraStatus = android.os.IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_screenOff = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub()
        {
            // Registering this object lets queryLocalInterface return it, so in-process callers
            // skip parceling entirely.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a local binder with a matching interface is returned as is;
         * anything else is wrapped in a Proxy.
         */
        public static com.velnenor.cameracommon.ICameraExtensionService asInterface(android.os.IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.velnenor.cameracommon.ICameraExtensionService)))
            {
                return ((com.velnenor.cameracommon.ICameraExtensionService) iin);
            }
            return new com.velnenor.cameracommon.ICameraExtensionService.Stub.Proxy(obj);
        }

        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            switch (code)
            {
            case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            case TRANSACTION_updateCameraStatus:
                {
                    data.enforceInterface(DESCRIPTOR);
                    android.content.ContentValues _arg0;
                    // The leading int mirrors Proxy: 1 means a ContentValues follows, 0 means
                    // null; reads must follow the write order exactly.
                    if ((0 != data.readInt()))
                    {
                        _arg0 = android.content.ContentValues.CREATOR.createFromParcel(data);
                    }
                    else
                    {
                        _arg0 = null;
                    }
                    this.updateCameraStatus(_arg0);
                    // Writes the success header that Proxy's readException consumes.
                    reply.writeNoException();
                    return true;
                }
            case TRANSACTION_screenOff:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.screenOff();
                    reply.writeNoException();
                    return true;
                }
            default:
                {
                    // Codes not listed here go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements com.velnenor.cameracommon.ICameraExtensionService
        {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void updateCameraStatus(android.content.ContentValues result) throws android.os.RemoteException
            {
                // Parcels come from a shared pool; the finally block recycles both, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((result != null))
                    {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }
                    // Flags of 0 make a blocking two-way call that waits for the reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_updateCameraStatus, _data, _reply, 0);
                    // A false result means the receiver did not handle the code; the call then
                    // goes to the fallback, if one is set, and the reply is left unread.
                    if (!_status && getDefaultImpl() != null) {
                       getDefaultImpl().updateCameraStatus(result);
                       return;
                    }
                    // Rethrows an exception the remote side wrote; returns normally after
                    // writeNoException.
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void screenOff() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same path as updateCameraStatus, with only the interface token as payload.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_screenOff, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                       getDefaultImpl().screenOff();
                       return;
                    }
                    _reply.readException();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Static fallback shared by every Proxy in the process.
             */
            public static com.velnenor.cameracommon.ICameraExtensionService sDefaultImpl;
        }

        /**
         * Only the first non-null implementation is kept; later calls and null arguments return
         * false.
         */
        public static boolean setDefaultImpl(com.velnenor.cameracommon.ICameraExtensionService impl) {
            if (Stub.Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }

            Stub.Proxy.sDefaultImpl = impl;
            return true;
        }
        public static com.velnenor.cameracommon.ICameraExtensionService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    // DefaultImpl of ICameraExtensionService.
    public class Default implements com.velnenor.cameracommon.ICameraExtensionService {

        /**
         * Returns null, so this no-op implementation is tied to no binder, for example when used
         * as the fallback.
         */
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }


        /**
         * Both calls do nothing and never throw.
         */
        @Override
        public void updateCameraStatus(android.content.ContentValues values) throws android.os.RemoteException {
        }


        @Override
        public void screenOff() throws android.os.RemoteException {
        }

    }
}
