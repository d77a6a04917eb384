/*
 * Declares a binder IPC contract with one call, basicTypes, that passes six primitive and string
 * values to another process. Stub is the receiving side: onTransact reads the arguments from the
 * incoming Parcel and calls the subclass's basicTypes. Proxy is the calling side: it writes the
 * same values, in the same order, into a Parcel and sends it through the remote IBinder.
 * asInterface decides which side a caller gets. A static default implementation can be registered
 * once; proxies use it when the remote binder does not handle the transaction.
 */
package com.dalvovel.rider;

public interface IMyAidlInterface extends android.os.IInterface
{
    /** Default implementation for IMyAidlInterface. */
    public static class Default implements com.dalvovel.rider.IMyAidlInterface
    {
        /**
         * The default does nothing on calls and returns null from asBinder, so it has no binder
         * that could be sent to another process.
         */
        @Override public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, java.lang.String aString) throws android.os.RemoteException
        {
        }
        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
    /** 简单方法 */
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
                    double aDouble, java.lang.String aString) throws android.os.RemoteException;
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.dalvovel.rider.IMyAidlInterface
    {
        /**
         * The proxy writes this string as the interface token and onTransact checks it, so both
         * processes must use the identical descriptor.
         */
        private static final java.lang.String DESCRIPTOR = "com.dalvovel.rider.IMyAidlInterface";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it when the
            // caller is in the same process, so asInterface can skip the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an com.dalvovel.rider.IMyAidlInterface interface,
         * generating a proxy if needed.
         */
        public static com.dalvovel.rider.IMyAidlInterface asInterface(android.os.IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // A local object is returned directly and its calls avoid Parcel marshalling; a binder
            // from another process has no local interface and is wrapped in a Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof com.dalvovel.rider.IMyAidlInterface))) {
                return ((com.dalvovel.rider.IMyAidlInterface)iin);
            }
            return new com.dalvovel.rider.IMyAidlInterface.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            return this;
        }
        /** @hide */
        public static boolean setDefaultImpl(com.dalvovel.rider.IMyAidlInterface impl) {
            // This is a one-time setter: a second call throws even if its argument is null, and a
            // null first argument returns false and leaves nothing set.
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        /** @hide */
        public static com.dalvovel.rider.IMyAidlInterface getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code)
            {
                // Descriptor queries are answered before the token check below, because that
                // transaction carries no interface token.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            switch (code)
            {
                case TRANSACTION_basicTypes:
                {
                    // A parcel whose token does not match DESCRIPTOR is rejected. The reads below
                    // must follow the Proxy's write order exactly: int, long, int-as-boolean,
                    // float, double, string.
                    data.enforceInterface(descriptor);
                    int _arg0;
                    _arg0 = data.readInt();
                    long _arg1;
                    _arg1 = data.readLong();
                    boolean _arg2;
                    // The boolean travels as an int; the proxy writes 1 or 0, and any non-zero
                    // value reads as true.
                    _arg2 = (0!=data.readInt());
                    float _arg3;
                    _arg3 = data.readFloat();
                    double _arg4;
                    _arg4 = data.readDouble();
                    java.lang.String _arg5;
                    _arg5 = data.readString();
                    this.basicTypes(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    // Marks success so that the proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
                default:
                {
                    // Codes this interface does not define get Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        private static class Proxy implements com.dalvovel.rider.IMyAidlInterface
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, java.lang.String aString) throws android.os.RemoteException
            {
                // Both parcels come from a shared pool and are recycled in finally, on every path
                // including the early return and thrown exceptions.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(anInt);
                    _data.writeLong(aLong);
                    _data.writeInt(((aBoolean)?(1):(0)));
                    _data.writeFloat(aFloat);
                    _data.writeDouble(aDouble);
                    _data.writeString(aString);
                    // Flags 0 make this a synchronous call that waits for the reply parcel to be
                    // filled.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_basicTypes, _data, _reply, 0);
                    // A false status means the remote side did not handle the code; the registered
                    // default then handles the call instead. With no default set, execution goes
                    // on to readException.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().basicTypes(anInt, aLong, aBoolean, aFloat, aDouble, aString);
                        return;
                    }
                    // Rethrows any exception the remote side wrote into the reply; otherwise it
                    // returns quietly.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            /**
             * Static, so every proxy in the process shares one fallback, set through
             * Stub.setDefaultImpl.
             */
            public static com.dalvovel.rider.IMyAidlInterface sDefaultImpl;
        }
        /**
         * Code of the single method. Any method added later needs the next offset, assigned
         * identically on both sides.
         */
        static final int TRANSACTION_basicTypes = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }
}
