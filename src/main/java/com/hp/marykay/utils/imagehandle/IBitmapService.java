/*
 * Defines the binder contract for the bitmap transfer call and both of its ends. Stub, which the
 * service extends, unpacks each incoming transaction and calls transferBitmapFile, while Proxy
 * packs the same arguments into a Parcel for a remote binder. asInterface returns the local object
 * when the binder lives in the caller's process and a Proxy otherwise. Both ends must write and
 * read the 19 arguments after the interface token in the same order and with the same types, or
 * every later value shifts.
 */
package com.hp.marykay.utils.imagehandle;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBitmapService extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IBitmapService {
		/**
		 * Token that Proxy writes first and onTransact checks, also returned for
		 * INTERFACE_TRANSACTION; both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.hp.marykay.utils.imagehandle.IBitmapService";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IBitmapService interface, generating a
		 * proxy if needed.
		 */
		public static IBitmapService asInterface(IBinder obj) {
			// A null binder yields null rather than a proxy.
			if ((obj == null)) {
				return null;
			}
			// queryLocalInterface finds the Stub attached in the constructor only when the binder
			// is in this process, so same-process callers skip parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IBitmapService))) {
				return ((IBitmapService) iin);
			}
			return new IBitmapService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Codes not handled here fall through to Binder's default handling.
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_transferBitmapFile: {
				// enforceInterface throws a SecurityException when the caller's token does not
				// match DESCRIPTOR.
				data.enforceInterface(DESCRIPTOR);
				String inputFile = data.readString();
				String outputFile = data.readString();
				int cropX = data.readInt();
				int cropY = data.readInt();
				int cropWidth = data.readInt();
				int cropHeight = data.readInt();
				float value0 = data.readFloat();
				float value1 = data.readFloat();
				float value2 = data.readFloat();
				float value3 = data.readFloat();
				float value4 = data.readFloat();
				float value5 = data.readFloat();
				float value6 = data.readFloat();
				float value7 = data.readFloat();
				float value8 = data.readFloat();
				// The format travels as a plain int; the service decides which CompressFormat it
				// means.
				int format = data.readInt();
				int quality = data.readInt();
				int outputWidth = data.readInt();
				int outputHeight = data.readInt();
				this.transferBitmapFile(inputFile, outputFile, cropX, cropY,
						cropWidth, cropHeight, value0, value1, value2, value3,
						value4, value5, value6, value7, value8, format,
						quality, outputWidth, outputHeight);
				// Reached only when the call returned normally; it lets the proxy's readException
				// complete without throwing.
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IBitmapService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void transferBitmapFile(String inputFile, String outputFile,
					int cropX, int cropY, int cropWidth, int cropHeight,
					float value0, float value1, float value2, float value3,
					float value4, float value5, float value6, float value7,
					float value8, int format, int quality, int outputWidth,
					int outputHeight) throws RemoteException {
				// Both parcels come from the shared pool and are recycled in the finally block
				// whether the call succeeds or fails.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(inputFile);
					_data.writeString(outputFile);
					_data.writeInt(cropX);
					_data.writeInt(cropY);
					_data.writeInt(cropWidth);
					_data.writeInt(cropHeight);
					_data.writeFloat(value0);
					_data.writeFloat(value1);
					_data.writeFloat(value2);
					_data.writeFloat(value3);
					_data.writeFloat(value4);
					_data.writeFloat(value5);
					_data.writeFloat(value6);
					_data.writeFloat(value7);
					_data.writeFloat(value8);
					_data.writeInt(format);
					_data.writeInt(quality);
					_data.writeInt(outputWidth);
					_data.writeInt(outputHeight);
					// Flags of 0 make this a two-way call that blocks until the reply arrives;
					// readException rethrows an exception the remote side recorded.
					mRemote.transact(Stub.TRANSACTION_transferBitmapFile, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Transaction codes start at FIRST_CALL_TRANSACTION; this number must be the same on both
		 * ends.
		 */
		static final int TRANSACTION_transferBitmapFile = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	/**
	 * The format is passed as a number rather than an enum so it can be written into a Parcel as
	 * an int.
	 */
	public void transferBitmapFile(String inputFile, String outputFile,
			int cropX, int cropY, int cropWidth, int cropHeight, float value0,
			float value1, float value2, float value3, float value4,
			float value5, float value6, float value7, float value8,
			int outputFormat, int quality, int outputWidth, int outputHeight)
			throws RemoteException;
}
