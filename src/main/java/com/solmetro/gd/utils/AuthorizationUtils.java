package com.solmetro.gd.utils;

import com.solmetro.gd.client.AuthorizationState;
import com.solmetro.gd.error.GDNotAuthorizedError;

public final class AuthorizationUtils {

    /**
     * @throws GDNotAuthorizedError when the application is not authorized yet (or is locked or wiped).
     */
    public static void checkAuthorized() throws GDNotAuthorizedError {
        if (!AuthorizationState.getInstance().isAuthorized()) {
            throw new GDNotAuthorizedError("Application is not authorized");
        }
    }

    private AuthorizationUtils() {
    }
}
