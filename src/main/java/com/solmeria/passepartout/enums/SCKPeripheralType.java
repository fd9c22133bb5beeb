/*
 * Classifies a peripheral by substrings of its advertised name, and gives back the substring that
 * each type is matched on.
 */
package com.solmeria.passepartout.enums;

import android.util.Log;

public enum SCKPeripheralType {
    Unknown,
    Solmeria,
    Ulock,
    SolmeriaSafe,
    Parkey,
    Wittkopp,
    NearSolmeria,
    ZTF;

    /**
     * Checks case-sensitive substrings in a fixed order, and the first hit wins. For example, a
     * name containing both "Solmeria" and "Near" becomes Solmeria, so NearSolmeria results only
     * when "Solmeria" is absent. Null and unmatched names give Unknown and log an error, and ZTF
     * is never returned.
     */
    public static SCKPeripheralType fromName(String name)
    {
        SCKPeripheralType type;
        if (name == null)
        {
            type = Unknown;
            Log.e("SCKPeripheralType", "ILLEGAL ARGUMENT: name");
        }
        else if (name.contains("Solmeria"))
            type = Solmeria;
        else if (name.contains("Ulock"))
            type = Ulock;
        else if (name.contains("Safe"))
            type = SolmeriaSafe;
        else if (name.contains("Parkey"))
            type = Parkey;
        else if (name.contains("Near"))
            type = NearSolmeria;
        else if (name.contains("Witt"))
            type = Wittkopp;
        else {
            type = Unknown;
            Log.e("SCKPeripheralType", String.format("peripheral name not supported yet: %s", name));
        }
        return type;
    }

    /**
     * Returns the fragment that fromName searches for, so fromName(type.toString()) gives back the
     * same type for every type except ZTF. ZTF falls to the default branch and prints "Unknown".
     */
    @Override
    public String toString() {
        String string;
        switch (this){
            case Solmeria:
                string = "Solmeria";
                break;
            case Ulock:
                string = "Ulock";
                break;
            case SolmeriaSafe:
                string = "Safe";
                break;
            case Parkey:
                string = "Parkey";
                break;
            case NearSolmeria:
                string = "Near";
                break;
            case Wittkopp:
                string = "Witt";
                break;
            default:
                string = "Unknown";
                break;
        }
        return string;
    }
}
