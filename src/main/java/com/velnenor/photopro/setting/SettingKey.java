/*
 * Defines the setting key: a name, an integer take-over flag and the value's class, which the
 * preference layer uses to choose the stored form.
 */
package com.velnenor.photopro.setting;

import java.io.Serializable;

public class SettingKey {

    public static class Key<T> implements Serializable {

        protected final String mName;
        protected final int mTakeOverFlag;
        protected final Class<T> mType;

        Key(String mName, int mTakeOverFlag, Class<T> mType) {
            this.mName = mName;
            this.mTakeOverFlag = mTakeOverFlag;
            this.mType = mType;
        }

        public final String getName() {
            return mName;
        }

        public final int getTakeOverFlag() {
            return mTakeOverFlag;
        }

        public final Class<T> getType() {
            return mType;
        }

        @Override
        public String toString() {
            return mName + "{" + mTakeOverFlag + ", " + mType.getName() + "}";
        }

        /**
         * Equality and hashCode use only the name, so two keys with the same name but a different
         * flag or type count as one key in sets and maps.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof Key)) {
                return false;
            }

            Key key = (Key) o;

            if (!mName.equals(key.mName)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return mName.hashCode();
        }

        /**
         * Returns null here; CameraProPreferences.get and SettingsBase.get fall back to this, so a
         * subclass that overrides it supplies the real default.
         */
        T getDefault() {
            return null;
        }

    }
}
