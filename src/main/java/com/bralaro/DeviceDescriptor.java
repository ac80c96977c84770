/*
 * Identifies a biometrics device by type, model and serial number, and carries it across process
 * boundaries by wrapping Java object serialization inside a Parcel. writeToParcel serializes the
 * whole object to bytes and writes their length followed by the bytes. readFromParcel reads them
 * back in that order and copies the three fields into the receiving instance.
 */
package com.bralaro;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DeviceDescriptor implements Serializable, Parcelable {

    public BiometricsDeviceType _deviceType;
    public DeviceModel _deviceModel;
    public String _serialNumber;

    public DeviceDescriptor(BiometricsDeviceType type, DeviceModel model, String serial) {
        this._deviceType = type;
        this._deviceModel = model;
        this._serialNumber = serial;
    }

    public DeviceDescriptor(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Returns the Java-serialized bytes of v, or null if any step throws.
     */
    public static byte[] serialize(DeviceDescriptor v) {
        byte[] ret_v = null;
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bao);
            oos.writeObject(v);
            bao.flush();
            ret_v = bao.toByteArray();
            bao.close();
        } catch (Exception e) {

        }
        return ret_v;
    }

    /**
     * The inverse of serialize; it returns null if the bytes cannot be read or do not hold a
     * DeviceDescriptor.
     */
    public static DeviceDescriptor deserialize(byte[] data) {
        DeviceDescriptor ret_v = null;
        try {
            ByteArrayInputStream bai = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bai);
            ret_v = (DeviceDescriptor) ois.readObject();
            bai.close();
        } catch (Exception e) {

        }
        return ret_v;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        byte[] bytes = serialize(this);
        // The length goes first so readFromParcel can allocate an array of exactly the size
        // readByteArray expects, and both methods must keep this int-then-bytes order.
        dest.writeInt(bytes.length);
        dest.writeByteArray(bytes);
    }

    public void readFromParcel(Parcel in) {
        byte[] bytes = new byte[in.readInt()];
        in.readByteArray(bytes);
        DeviceDescriptor dd = deserialize(bytes);
        _deviceType = dd._deviceType;
        _deviceModel = dd._deviceModel;
        _serialNumber = dd._serialNumber;
    }

    public static final Parcelable.Creator<DeviceDescriptor> CREATOR = new Parcelable.Creator<DeviceDescriptor>() {
        public DeviceDescriptor createFromParcel(Parcel in) {
            return new DeviceDescriptor(in);
        }

        public DeviceDescriptor[] newArray(int size) {
            return (new DeviceDescriptor[size]);
        }
    };



    /**
     * Serialized bytes carry this value, so bytes written by a class with a different value fail
     * to deserialize, and deserialize then returns null.
     */
    private static final long serialVersionUID = 0L;
}
