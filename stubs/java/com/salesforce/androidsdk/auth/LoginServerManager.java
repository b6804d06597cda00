// Stands in for the Salesforce Mobile SDK fork: LoginServerManager's LoginServer, one login host offered at sign-in.
package com.salesforce.androidsdk.auth;

public class LoginServerManager {

    public static class LoginServer {
        public final String name;
        public final String url;
        public final boolean isCustom;

        public LoginServer(String name, String url, boolean isCustom) {
            this.name = name;
            this.url = url;
            this.isCustom = isCustom;
        }
    }
}
