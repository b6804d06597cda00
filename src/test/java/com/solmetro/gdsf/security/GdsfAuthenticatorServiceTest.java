/*
 * Tests the account authenticator service by binding it through its manifest action and calling it
 * over its binder interface, with a local HTTP server answering at the OAuth token path. setUp
 * starts that server on a free port and signs in a user whose login server is that server, so
 * every refresh the service makes lands there. Each request body goes into forms, and each reply
 * is built from status and answer, which a test sets before calling. The authenticator's callbacks
 * are turned into bundles in a queue, so a test can wait for one result. The two tests cover a
 * successful refresh, and then the login, error and network-failure paths.
 */
package com.solmetro.gdsf.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.accounts.UserAccountManager;
import com.salesforce.androidsdk.app.SalesforceSDKManager;
import com.salesforce.androidsdk.ui.LoginActivity;
import com.solmetro.gdsf.db.AccountDataSource;
import com.solmetro.salesforce1.AppRun;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GdsfAuthenticatorServiceTest {

    /**
     * Recreated for each test and stopped in tearDown; the second test stops it early so that the
     * next refresh fails on the network.
     */
    private HttpServer server;
    /**
     * Bodies of token requests in arrival order. add throws IllegalStateException once four bodies
     * wait unpolled, so a test that triggers more refreshes must poll in between.
     */
    private final BlockingQueue<String> forms = new ArrayBlockingQueue<String>(4);
    /**
     * Volatile because the server's handler thread reads status and answer while the test thread
     * sets them; status starts at 200.
     */
    private volatile int status = 200;
    /**
     * A test must set this before any refresh reaches the server, because the handler calls
     * getBytes on it.
     */
    private volatile String answer;

    @Before
    public void setUp() throws Exception {
        AppRun.freshProcess();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/services/oauth2/token", exchange -> {
            // The whole form is read before answering, so the tests can check the grant type,
            // refresh token and client id that were sent.
            forms.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] body = answer.getBytes("UTF-8");
            // The declared length equals the body's byte count, and the headers go out before the
            // body is written.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The signed-in account points its login server at the local server and carries the
        // refresh token and client id that the first test looks for in the form.
        signIn("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once instead of waiting for open exchanges.
        server.stop(0);
    }

    private static void signIn(String loginServer) {
        UserAccountManager.getInstance().setCurrentUserAccount(new UserAccount("old-token", "refresh-token", loginServer,
                "https://acme.my.salesforce.com/id/00D000000000001/005000000000001", "https://acme.my.salesforce.com",
                "00D000000000001", "005000000000001", "jane@acme.com", "Jane", "client-id", null, null));
    }

    /** The authenticator as the system's account manager reaches it: the service bound by its manifest action. */
    private static IAccountAuthenticator bind() {
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(AppRun.app().getPackageName());
        ResolveInfo ri = AppRun.app().getPackageManager().resolveService(intent, 0);
        // Fails if the manifest sends the authenticator action to any other service.
        assertEquals(GdsfAuthenticatorService.class.getName(), ri.serviceInfo.name);
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        GdsfAuthenticatorService service = Robolectric.buildService(GdsfAuthenticatorService.class, intent).create().get();
        // For a binder in the same process, asInterface returns the local object, so calls reach
        // the service directly instead of going through a proxy.
        return IAccountAuthenticator.Stub.asInterface(service.onBind(intent));
    }

    /** Calls getAuthToken; returns the result bundle, or one holding the error code and message. */
    private static Bundle getAuthToken(IAccountAuthenticator authenticator) throws Exception {
        BlockingQueue<Bundle> results = new ArrayBlockingQueue<Bundle>(1);
        authenticator.getAuthToken(responseInto(results), new Account("GD4SF", SalesforceSDKManager.getInstance().getAccountType()),
                "token", new Bundle());
        // Returns null if no callback arrives within ten seconds, and the caller's next read then
        // fails.
        return results.poll(10, TimeUnit.SECONDS);
    }

    /** An authenticator response that puts the result, or a bundle holding the error code and message, into the queue. */
    private static IAccountAuthenticatorResponse responseInto(final BlockingQueue<Bundle> results) {
        return new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                results.add(value);
            }

            // A continued request puts nothing in the queue, so a caller would time out waiting
            // for it.
            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // The error is packed under AccountManager's error keys, so a caller reads a
                // failure the same way whether it came through onError or onResult.
                Bundle error = new Bundle();
                error.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
                error.putString(AccountManager.KEY_ERROR_MESSAGE, errorMessage);
                results.add(error);
            }
        };
    }

    @Test
    public void getAuthTokenRefreshesAtTheLoginServerAndStoresTheAccount() throws Exception {
        // The reply has no refresh_token field; the second refresh below depends on that.
        answer = "{\"access_token\":\"new-token\",\"instance_url\":\"https://acme.my.salesforce.com\"}";
        Bundle result = getAuthToken(bind());

        assertEquals("new-token", result.getString(AccountManager.KEY_AUTHTOKEN));
        // The username in the result is the signed-in account's, since the server reply holds no
        // username.
        assertEquals("jane@acme.com", result.getString(GdsfAuthenticatorService.KEY_USERNAME));
        String form = forms.poll();
        // Each field is checked separately, so their order in the form does not matter; the form
        // itself is the failure message.
        assertTrue(form, form.contains("grant_type=refresh_token") && form.contains("refresh_token=refresh-token")
                && form.contains("client_id=client-id"));
        // The refresh also writes the app's own account store: exactly one row, holding the new
        // token and the reply's instance URL.
        AccountDataSource accounts = new AccountDataSource(AppRun.app());
        accounts.open();
        assertEquals(1, accounts.getAllAccounts().size());
        assertEquals("new-token", accounts.getCurrentUserAccount().getAuthToken());
        assertEquals("https://acme.my.salesforce.com", accounts.getCurrentUserAccount().getInstanceServer());

        // the answer carried no refresh token: the next refresh sends the one the account had
        assertEquals("new-token", getAuthToken(bind()).getString(AccountManager.KEY_AUTHTOKEN));
        // The second form still carries the original refresh token, because the first reply
        // brought none to replace it.
        form = forms.poll();
        assertTrue(form, form.contains("refresh_token=refresh-token"));

        // another account of the type is not the signed-in user: it gets no token, and nothing is refreshed
        BlockingQueue<Bundle> results = new ArrayBlockingQueue<Bundle>(1);
        // Same account type but a different name from the one passed by getAuthToken, which is the
        // name this test treats as the signed-in user.
        bind().getAuthToken(responseInto(results), new Account("john@acme.com", SalesforceSDKManager.getInstance().getAccountType()),
                "token", new Bundle());
        // The one-second wait ends with no result, and the server saw no request, so nothing was
        // refreshed for that account.
        assertNull(results.poll(1, TimeUnit.SECONDS));
        assertNull(forms.poll());
    }

    @Test
    public void addAccountAndARevokedTokenGiveTheLoginIntentOtherFailuresTheirError() throws Exception {
        // One bound authenticator serves every call in this test.
        IAccountAuthenticator authenticator = bind();
        final BlockingQueue<Bundle> results = new ArrayBlockingQueue<Bundle>(1);
        Bundle fromSettings = new Bundle();
        // Options naming the settings package, as sent when an account is added from the system
        // settings.
        fromSettings.putString("androidPackageName", "com.android.settings");
        authenticator.addAccount(responseInto(results), SalesforceSDKManager.getInstance().getAccountType(), null, null,
                fromSettings);
        // addAccount answers with an intent for the login activity instead of a token.
        Intent login = results.poll(10, TimeUnit.SECONDS).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("https://login.salesforce.com", login.getStringExtra("loginUrl"));
        // The intent carries the login URL and the authenticator response, so the login screen can
        // report its outcome back to the caller.
        assertNotNull(login.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        // A 400 invalid_grant reply leads to the login intent again, not to an error.
        status = 400;
        answer = "{\"error\":\"invalid_grant\",\"error_description\":\"expired access/refresh token\"}";
        Intent relogin = getAuthToken(authenticator).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());

        // A 500 reply passes the OAuth error and description through as the error code and
        // message.
        status = 500;
        answer = "{\"error\":\"server_error\",\"error_description\":\"try later\"}";
        Bundle failed = getAuthToken(authenticator);
        // onError stores the code as an int, so this string code shows that the server error came
        // back through onResult.
        assertEquals("server_error", failed.getString(AccountManager.KEY_ERROR_CODE));
        assertEquals("try later", failed.getString(AccountManager.KEY_ERROR_MESSAGE));
        // A failed refresh leaves the stored token as it was.
        assertEquals("old-token", UserAccountManager.getInstance().getCurrentUser().getAuthToken());

        // With the server stopped the connection fails, and this one arrives as an int
        // network-error code.
        server.stop(0);
        Bundle offline = getAuthToken(authenticator);
        assertEquals(AccountManager.ERROR_CODE_NETWORK_ERROR, offline.getInt(AccountManager.KEY_ERROR_CODE));
    }
}
