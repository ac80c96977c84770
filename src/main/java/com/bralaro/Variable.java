/*
 * Carries command arguments and replies as an ordered queue of arbitrary objects. push appends at
 * the tail while pop and peek read the head, so values come out in the order they were pushed. It
 * crosses processes by Java serialization, either directly or as a Parcel holding the serialized
 * bytes, and stash and restore keep a snapshot of the queue.
 */
package com.bralaro;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;

public class Variable implements Serializable, Parcelable {

    private static final long serialVersionUID = 0L;

    ArrayDeque<Object> _deque = new ArrayDeque<>();
    /**
     * Snapshot set by stash; restore needs stash to have run first, and clear drops it.
     */
    private ArrayDeque<Object> _stash_deque;

    public Variable() {
    }

    public Variable(Parcel source) {
        readFromParcel(source);
    }

    public void stash() {
        _stash_deque = _deque.clone();
    }

    public void restore() {
        _deque = _stash_deque.clone();
    }

    public void clear() {
        _deque.clear();
        _stash_deque = null;
    }

    static public <T> void push(Variable v, T t) {
        v._deque.addLast(t);
    }

    /**
     * A pos at or beyond the size appends. Otherwise each element cycles from head to tail once,
     * with t added just before the element at pos: inserting X at 1 into A, B, C gives A, X, B, C.
     */
    static public <T> void insert(int pos, Variable v, T t) {
        int size = v._deque.size();
        if (size <= pos) {
            v._deque.addLast(t);
        } else {
            // rotate the deque once, placing t before the element at pos
            for (int i = 0; i < size; i++) {
                Object item = v._deque.pollFirst();
                if (i == pos) {
                    v._deque.addLast(t);
                }
                v._deque.addLast(item);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static public <T> T pop(Variable v) {
        // Returns null on an empty queue; the cast is unchecked, so a wrong expected type fails
        // with ClassCastException where the caller assigns the result.
        return (T) v._deque.poll();
    }

    @SuppressWarnings("unchecked")
    static public <T> T peek(Variable v) {
        return (T) v._deque.peek();
    }

    static public byte[] serialize(Variable object) {
        ByteArrayOutputStream bao;
        ObjectOutputStream oos;
        try {
            bao = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bao);
            oos.writeObject(object);
            bao.flush();
            byte[] buf = bao.toByteArray();
            bao.close();
            return buf;

        } catch (Exception e) {
            e.printStackTrace();
            // Failure is reported as a null array rather than an exception; deserialize likewise
            // returns null for unreadable input.
            return null;
        }
    }

    static public Variable deserialize(byte[] buf) {
        ByteArrayInputStream bai;
        ObjectInputStream ois;
        try {
            bai = new ByteArrayInputStream(buf);
            ois = new ObjectInputStream(bai);
            Variable object = (Variable) ois.readObject();
            bai.close();
            return object;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        byte[] buf = Variable.serialize(this);
        // The length goes ahead of the array so readFromParcel can size its buffer before
        // readByteArray, which needs a buffer of matching length.
        destination.writeInt(buf.length);
        destination.writeByteArray(buf);
    }

    public void readFromParcel(Parcel source) {
        int size = source.readInt();
        byte[] buf = new byte[size];
        source.readByteArray(buf);
        Variable variable = Variable.deserialize(buf);
        // Only the queue is taken from the decoded copy; the stash snapshot is not carried over.
        this._deque = variable._deque;
    }

    /**
     * Android looks up this static CREATOR field to rebuild Variable instances from a Parcel.
     */
    public static final Parcelable.Creator<Variable> CREATOR = new Parcelable.Creator<Variable>() {
        @Override
        public Variable[] newArray(int size) {
            return new Variable[size];
        }

        @Override
        public Variable createFromParcel(Parcel source) {
            return new Variable(source);
        }
    };

}
