/*
 * Stand-in for Google Play's in-app billing service interface (billing API 3), the service that the
 * app's IabHelper binds to with the action com.android.vending.billing.InAppBillingService.BIND in
 * the package com.android.vending. Only the calls IabHelper makes; Stub.asInterface hands back the
 * binder when it lives in this process and null otherwise.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			IInterface iin = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
			return iin instanceof IInAppBillingService ? (IInAppBillingService) iin : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
