/*
 * Checks the AIDL round trip of IMyAidlInterface. A Stub records the six arguments it receives,
 * and a separate Binder forwards each transaction to it, so asInterface returns the Proxy rather
 * than the stub itself. Calling basicTypes through that Proxy must deliver every value unchanged:
 * a negative int, a long of 2^40 that needs more than 32 bits, a true boolean, fractions and a
 * non-ASCII string.
 */
package com.dalvovel.rider;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IMyAidlInterfaceTest {

    @Test
    public void proxyDeliversEveryArgumentToStub() throws RemoteException {
        // A one-slot array, so the anonymous stub can hand its result back to the test.
        Object[] received = new Object[1];
        IMyAidlInterface.Stub service = new IMyAidlInterface.Stub() {
            @Override
            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) {
                received[0] = Arrays.asList(anInt, aLong, aBoolean, aFloat, aDouble, aString);
            }
        };
        // A binder of another process: no local interface, so asInterface wraps it in the Proxy.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };

        IMyAidlInterface.Stub.asInterface(remote).basicTypes(-7, 1L << 40, true, 2.5f, -0.125, "骑手");

        List<Object> expected = Arrays.asList(-7, 1L << 40, true, 2.5f, -0.125, "骑手");
        assertEquals(expected, received[0]);
    }
}
