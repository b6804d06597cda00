// Stands in for the Salesforce Mobile SDK fork: UserAccountManager, which holds the current user. The fork kept the
// account in the app's container database (gdsfaccounts.db through AccountDataSource), where a new process finds it.
package com.salesforce.androidsdk.accounts;

import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.solmetro.gdsf.db.AccountDataSource;

public class UserAccountManager {

    private static UserAccountManager INSTANCE;

    private volatile UserAccount currentUser;

    public static synchronized UserAccountManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UserAccountManager();
        }
        return INSTANCE;
    }

    public synchronized UserAccount getCurrentUser() {
        AccountDataSource store = store();
        if (currentUser == null && store != null) {
            currentUser = store.getCurrentUserAccount();
        }
        return currentUser;
    }

    public synchronized void setCurrentUserAccount(UserAccount userAccount) {
        AccountDataSource store = store();
        if (store != null) {
            UserAccount old = getCurrentUser();
            if (old != null) {
                store.removeAccount(old);
            }
            if (userAccount != null) {
                store.addAccount(userAccount);
            }
        }
        currentUser = userAccount;
    }

    private static AccountDataSource store() {
        if (SalesforceSDKManager.getInstance() == null) {
            return null;
        }
        AccountDataSource store = new AccountDataSource(SalesforceSDKManager.getInstance().getAppContext());
        store.open();
        return store;
    }

    /** An account can call Salesforce when it has a token, an instance, a user and an org. */
    public boolean isValidUserAccount(UserAccount ua) {
        return ua != null && ua.getAuthToken() != null && ua.getInstanceServer() != null
                && ua.getUserId() != null && ua.getOrgId() != null;
    }
}
