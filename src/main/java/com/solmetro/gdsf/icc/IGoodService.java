package com.solmetro.gdsf.icc;

import com.solmetro.gd.icc.GDServiceError;

import java.util.Set;

/**
 * A service with an id, a default method and version, and one processor for each supported
 * version.
 */
public interface IGoodService {

    public static final String SAVE_EDITED_FILE_MAP_KEY = "identificationData";

    String getServiceId();

    String getDefaultMethod();

    boolean isVersionSupported(String version);

    String getDefaultVersion();

    IGoodServiceProcessor getProcessor(String version);

    Set<String> getSupportedVersions();

    /**
     * Values so far are distinct powers of two (1, 2, 4, 8). Each becomes the code of the
     * GDServiceError built below.
     */
    enum Error {
        // DO NOT CHANGE IDs!!!
        NO_ATTACHMENT(0x1, "No attachment found."),
        ONE_ATTACHMENT_EXPECTED(0x2, "One and only one attachment expected."),
        TRANSFER_FAILED(0x4, "Transfer unsuccessful."),
        FILE_DOES_NOT_EXISTS(0x8, "File does not exists or GoodShare cannot access it.");

        public final int ID;
        public final String MESSAGE;

        private Error(int errorId, String errorMessage) {
            ID = errorId;
            MESSAGE = errorMessage;
        }

        /**
         * Get the service error object.
         *
         * @return the service error object.
         */
        public GDServiceError getServiceError() {
            // Same as the overload below with a null argument.
            return new GDServiceError(ID, MESSAGE, null);
        }

        /**
         * Get the service error object with additional argument specified.
         *
         * @param argument additional argument to attach the error.
         * @return the service error object.
         */
        public GDServiceError getServiceError(Object argument) {
            return new GDServiceError(ID, MESSAGE, argument);
        }
    }
}
