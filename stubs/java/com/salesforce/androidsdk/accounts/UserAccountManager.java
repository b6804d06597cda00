// Stands in for the Salesforce Mobile SDK fork: UserAccountManager, which holds the current user.
package com.salesforce.androidsdk.accounts;

public class UserAccountManager {

    private static UserAccountManager INSTANCE;

    private volatile UserAccount currentUser;

    public static synchronized UserAccountManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UserAccountManager();
        }
        return INSTANCE;
    }

    public UserAccount getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUserAccount(UserAccount userAccount) {
        currentUser = userAccount;
    }

    /** An account can call Salesforce when it has a token, an instance, a user and an org. */
    public boolean isValidUserAccount(UserAccount ua) {
        return ua != null && ua.getAuthToken() != null && ua.getInstanceServer() != null
                && ua.getUserId() != null && ua.getOrgId() != null;
    }
}
