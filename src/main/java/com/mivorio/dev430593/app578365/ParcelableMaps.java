/*
 * Writes a String-keyed map of Parcelables into a Parcel and reads it back, and also creates an
 * empty HashMap. The layout is a string array of keys followed by a Bundle that holds each value
 * under its key. Readers consume the data in that same order, so each write must be matched by a
 * read at the same point in the parcel stream.
 */
package com.mivorio.dev430593.app578365;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ParcelableMaps {

    public static <K,V> HashMap<K, V> newHashMap() {
        return new HashMap<>(11);
    }

    public static <V extends Parcelable> Map<String, V> readParcelableMap(Parcel in, Class<? extends V> clazz) {
        Map<String, V> ret = new HashMap<>();
        if (in != null) {
            String[] keys = in.createStringArray();
            // The class's loader is passed so the Bundle can unmarshal values of that type.
            Bundle b = in.readBundle(clazz.getClassLoader());
            for (String key : keys) {
                Parcelable value = b.getParcelable(key);
                ret.put(key, clazz.cast(value));
            }
        }
        return ret;
    }

    public static void writeParcelableMap(Map<String, ? extends Parcelable> data, Parcel out) {
        // Null or empty maps still write an empty key array and an empty Bundle, so the reader
        // always finds the same layout.
        if (data != null && data.size() > 0) {
            Bundle b = new Bundle();
            for (Map.Entry<String, ? extends Parcelable> z : data.entrySet()) {
                b.putParcelable(z.getKey(), z.getValue());
            }
            Set<String> keys = data.keySet();
            out.writeStringArray(keys.toArray(new String[keys.size()]));
            out.writeBundle(b);
        } else {
            out.writeStringArray(EMPTY_STRINGS);
            out.writeBundle(Bundle.EMPTY);
        }
    }

    public static <V extends Parcelable> void readParcelableMapInto(Map<String, V> dest, Parcel in, Class<V> clazz) {
        if (dest != null) {
            dest.clear();
            if (in != null) {
                String[] keys = in.createStringArray();
                Bundle b = in.readBundle(clazz.getClassLoader());
                for (String key : keys) {
                    Parcelable value = b.getParcelable(key);
                    dest.put(key, clazz.cast(value));
                }
            }
        }
    }

    private static final String[] EMPTY_STRINGS = new String[0];

}
