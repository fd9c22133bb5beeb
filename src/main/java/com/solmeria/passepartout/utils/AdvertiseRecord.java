/*
 * Holds one advertisement record's length, type and raw bytes, and can read those bytes as a local
 * name.
 */
package com.solmeria.passepartout.utils;

import java.util.Arrays;

public class AdvertiseRecord {

    public int length;
    public int type;
    public byte[] data;

    public AdvertiseRecord(int length, int type, byte[] data) {

        this.length = length;
        this.type = type;
        this.data = data;
    }

    // Format the record for debug-print
    @Override
    public String toString() {

        return "AdvertiseRecord{" +
                "length=" + length +
                ", type=" + type +
                ", data=" + Arrays.toString(data) +
                '}';
    }

    public String localName() {

        String name = null;

        // Only a record whose length is exactly 20 is decoded; any other length returns null.
        if(20 == length) {

            try {

                // A decoding failure, or null data, is caught and ignored, leaving name null.
                name = new String(data, "UTF-8");

            } catch (Exception e) {

            }
        }

        return name;
    }
}
