package com.velnenor.securedatamanager;

/**
 * Thrown when SecureDataManager gives no data.
 */
public class SecureDataManagerException extends RuntimeException {

    public SecureDataManagerException(String message) {
        super(message);
    }
}
