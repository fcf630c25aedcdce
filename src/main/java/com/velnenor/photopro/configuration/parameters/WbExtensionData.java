/*
 * Keeps extra white balance settings in two maps, each keyed by a white balance state's value
 * string: one holds custom ratio pairs, the other holds AB/GM pairs. Setters store each int array
 * as its Arrays.toString text, and getters pass that text to WhiteBalance converters to get two
 * ints back. Both maps are written to a Parcel and read back in the same order, and Gson
 * serializes them under their SerializedName keys.
 */
package com.velnenor.photopro.configuration.parameters;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

/**
 * Extended data for the White Balance parameter.
 */
public class WbExtensionData extends ExtensionData {
    /** for custom ratio */
    @SerializedName("CustomRatio")
    @Expose
    private HashMap<String, String> mCustomRatio;

    /** for ab gm value */
    @SerializedName("AbGmValue")
    @Expose
    private HashMap<String, String> mAbGmValue;

    /**
     * WbExtensionData constructor.
     */
    WbExtensionData(HashMap<String, String> customRatio, HashMap<String, String> abGmValues) {
        mCustomRatio = customRatio;
        mAbGmValue = abGmValues;
    }

    /**
     * WbExtensionData copy constructor.
     *
     * @param other Object to be copied.
     */
    public WbExtensionData(@NonNull WbExtensionData other) {
        // Fresh HashMaps let the copy be changed without touching the source's maps; the source's
        // maps must not be null, since new HashMap throws on null.
        mCustomRatio = new HashMap<>(other.mCustomRatio);
        mAbGmValue = new HashMap<>(other.mAbGmValue);
    }

    private WbExtensionData(Parcel in) {
        // Read order must match writeToParcel: custom ratio first, then AB/GM, or the two maps
        // would be swapped.
        mCustomRatio = in.readHashMap(HashMap.class.getClassLoader());
        mAbGmValue = in.readHashMap(HashMap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeMap(mCustomRatio);
        dest.writeMap(mAbGmValue);
    }

    public int[] getCustomRatio(@NonNull String state) {
        int ratioX, ratioY;
        // The stored text, such as "[2, 3]" written by setCustomRatio, is parsed twice, once for
        // each component.
        String values = mCustomRatio.get(state);
        ratioX = WhiteBalance.convertRatioValuesToX(values);
        ratioY = WhiteBalance.convertRatioValuesToY(values);
        return new int[] {ratioX, ratioY};
    }

    public int[] getAbGmValue(@NonNull String state){
        int abValue, gmValue;
        String values = mAbGmValue.get(state);
        abValue = WhiteBalance.convertAbGmValuesToAbValue(values);
        gmValue = WhiteBalance.convertAbGmValuesToGmValue(values);
        return new int[] {abValue, gmValue};
    }

    public void setCustomRatio(@NonNull String state, @NonNull int[] ratio){
        // Replaces any earlier entry for the state; {5, -2} is stored as "[5, -2]".
        mCustomRatio.put(state, Arrays.toString(ratio));
    }

    public void setAbGmValue(@NonNull String state, @NonNull int[] values){
        mAbGmValue.put(state, Arrays.toString(values));
    }

    public static WbExtensionData getDefaultExtensionValue() {
        HashMap<String, String> defaultAbGmValue = new HashMap<>();
        HashMap<String, String> defaultCustomRatio = new HashMap<>();
        // Every state gets an AB/GM entry, but only custom states get a ratio entry.
        for (WhiteBalance state : WhiteBalance.values()){
            defaultAbGmValue.put(state.getValue(), Arrays.toString(WhiteBalance.INITIAL_AB_GM_VALUE));
            if (WhiteBalance.isWhiteBalanceCustom(state)){
                defaultCustomRatio.put(state.getValue(), Arrays.toString(WhiteBalance.INITIAL_WB_RATIO));
            }
        }
        return new WbExtensionData(defaultCustomRatio, defaultAbGmValue);
    }

    public static final Parcelable.Creator<WbExtensionData> CREATOR = new Parcelable.Creator<WbExtensionData>() {
        @Override
        public WbExtensionData createFromParcel(Parcel in) {
            return new WbExtensionData(in);
        }

        @Override
        public WbExtensionData[] newArray(int size) {
            return new WbExtensionData[size];
        }
    };

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WbExtensionData)) {
            return false;
        }

        WbExtensionData object = (WbExtensionData) o;
        // Compares map contents rather than identity, and hashCode uses the same two fields so
        // equal objects hash alike.
        return Objects.equals(mCustomRatio, object.mCustomRatio)
                && Objects.equals(mAbGmValue, object.mAbGmValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mCustomRatio, mAbGmValue);
    }

}
