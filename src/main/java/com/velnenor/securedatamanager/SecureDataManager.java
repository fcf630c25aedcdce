/*
 * Exposes a permission name and one static, synchronized accessor on a non-instantiable class;
 * every accessor call throws SecureDataManagerException.
 */
package com.velnenor.securedatamanager;

/**
 * @hide
 */
public class SecureDataManager {

    public static final String PERMISSION_SECUREDATAMANAGER = "com.velnenor.permission.SECURE_DATA_MANAGER";

    private SecureDataManager() {
    }

    public static synchronized byte[] getSecureData(byte[] optionA, byte[] optionB, byte[] optionC) {
        throw new SecureDataManagerException("Not an implementation");
    }
}
