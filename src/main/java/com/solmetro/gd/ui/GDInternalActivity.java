/*
 * Shows the GD library's own screens inside one activity, driven by messages to UI_HANDLER on the
 * main looper. An open message applies the screen options and then either redraws the running
 * instance or starts a new activity; that activity's onCreate records itself in shown and builds
 * the screen. showScreen reads the top of UIStateManager's view stack and builds the layout for
 * its screen type. Buttons and Back call close, which only asks UIStateManager to close the view;
 * the activity is finished later, when MSG_CLOSE_VIEW arrives. The PKCS12 password screen is a
 * loop: showScreen asks GDPKCSPassword for a request, the replies arrive as MSG_UI_UPDATE in
 * onPkcsUpdate, and answers go back through handleClientUnlockRequest.
 */
package com.solmetro.gd.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solmetro.gd.R;
import com.solmetro.gd.ndkproxy.enterprise.GDDisclaimerManager;
import com.solmetro.gd.ndkproxy.ui.GDPKCSPassword;
import com.solmetro.gd.runtime.GDRuntimeUI;
import com.solmetro.gd.service.events.PKCSUnlockEvent;
import com.solmetro.gd.service.uistate.UIStateManager;
import com.solmetro.gd.utils.ComponentHolder;
import com.solmetro.gd.utils.ComponentHolder.PKCSUpdate;
import com.solmetro.gd.utils.LocaleUtils;

/**
 * The activity the GD library shows its own screens in: the view of the screen on top of the UI state's view stack.
 */
public class GDInternalActivity extends Activity {

    /**
     * The running instance, set in onCreate and cleared on MSG_CLOSE_VIEW or in onDestroy.
     * UI_HANDLER uses it to choose between redrawing and starting a new activity, and it drops
     * close and update messages while it is null. The handler and the lifecycle callbacks both run
     * on the main thread, so plain reads and writes are enough.
     */
    private static GDInternalActivity shown;

    /**
     * The UI side of the UI state: an open instruction starts this activity, or shows the new top screen in it; a close
     * request (the view stack emptied) finishes it; PKCS12 updates go to the password screen.
     */
    public static final Handler UI_HANDLER = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ComponentHolder.MSG_OPEN_VIEW) {
                // The options are applied before either branch runs, so they are in place whether
                // the screen is redrawn here or built later in the new activity's onCreate.
                ScreenOptionsStore.getInstance().applyOptions((ComponentHolder.ComponentState) msg.obj);
                if (shown != null) {
                    shown.showScreen();
                } else {
                    Context context = UiManager.getInstance().getContext();
                    // The context from UiManager need not be an activity, and Android requires
                    // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
                    context.startActivity(new Intent(context, GDInternalActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } else if (msg.what == ComponentHolder.MSG_CLOSE_VIEW && shown != null) {
                shown.finish();
                // Cleared here as well as in onDestroy, so an open message that arrives before
                // onDestroy runs starts a fresh activity instead of drawing into the one that is
                // finishing.
                shown = null;
            } else if (msg.what == ComponentHolder.MSG_UI_UPDATE && shown != null) {
                shown.onPkcsUpdate((PKCSUpdate) msg.obj);
            }
        }
    };

    /**
     * The type of the screen last built; onBackPressed and close read it.
     */
    private ComponentHolder.ScreenType screen;
    /**
     * Taken from the last get-new-request reply and sent back with each password answer; it stays
     * null until the first reply arrives.
     */
    private GDPKCSPassword.PasswordResultCode pkcsResultCode;
    /**
     * Holds the id of the PKCS12 definition the password is for, read when a get-new-request reply
     * arrives.
     */
    private String pkcsDefinitionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before showScreen, so messages handled from now on reach this instance.
        shown = this;
        showScreen();
    }

    @Override
    protected void onDestroy() {
        // A newer activity can set shown in its onCreate before this one's onDestroy runs, so the
        // field is cleared only if it still points here.
        if (shown == this) {
            shown = null;
        }
        super.onDestroy();
    }

    /** The change password screen is a plain one (the container password is the runtime's sign-in): Back closes it. */
    @Override
    public void onBackPressed() {
        // Back on any other screen does nothing: super.onBackPressed is never called, so the
        // activity stays open.
        if (screen == ComponentHolder.ScreenType.UI_SCREEN_CHANGE_PASSWORD) {
            close();
        }
    }

    private void close() {
        // The request names the current screen type. This method does not finish the activity;
        // that happens in UI_HANDLER.
        UIStateManager.getInstance().closeView(new ComponentHolder.CloseRequest(screen));
    }

    private void showScreen() {
        ComponentHolder top = UIStateManager.getInstance().currentView();
        // With an empty view stack nothing is drawn, and screen keeps the type it had before.
        if (top == null) {
            return;
        }
        // The top entry is cast to ComponentState; any other kind of entry throws
        // ClassCastException.
        screen = ((ComponentHolder.ComponentState) top).screen;
        switch (screen) {
            case UI_SCREEN_SPLIT_BILLING_TUTORIAL:
                setContentView(new BillingTutorialView(this, UiManager.getInstance()));
                break;
            case UI_SCREEN_WELCOME:
                setContentView(new WelcomeView(this, UiManager.getInstance()));
                break;
            case UI_SCREEN_DISCLAIMER:
                // The disclaimer HTML is loaded as data with no base URL.
                setContentView(R.layout.gd_disclaimer_view);
                ((WebView) findViewById(R.id.gd_disclaimer_web_view)).loadDataWithBaseURL(null,
                        GDDisclaimerManager.getInstance().getLocalizedDisclaimer(), "text/html", "utf-8", null);
                setButton(R.id.gd_accept_button, "Accept", new View.OnClickListener() {
                    public void onClick(View v) {
                        GDDisclaimerManager.getInstance().markDisclaimerShown();
                        close();
                    }
                });
                break;
            case UI_SCREEN_SMIME_PKCS12_PASSWORD:
                setContentView(R.layout.gd_pkcs_password_view);
                setButton(R.id.COM_GOOD_GD_PKCS_PASSSWORD_ACCESS_BUTTON, "OK", new View.OnClickListener() {
                    public void onClick(View v) {
                        answer(PKCSUnlockEvent.MsgType.PKCSPasswordMsgTypeOK);
                    }
                });
                setButton(R.id.COM_GOOD_GD_PKCS_PASSSWORD_LATER_BUTTON, "Cancel", new View.OnClickListener() {
                    public void onClick(View v) {
                        answer(PKCSUnlockEvent.MsgType.PKCSPasswordMsgTypeLater);
                    }
                });
                // Asks for the first pending request. The reply comes later through MSG_UI_UPDATE,
                // and onPkcsUpdate uses it to fill in the message, the result code and the
                // definition id.
                GDPKCSPassword.getInstance().handleGetNewRequest();
                break;
            default:
                // Screen types without a case get an empty view.
                setContentView(new View(this));
        }
    }

    private void setButton(int id, String label, View.OnClickListener listener) {
        TextView button = (TextView) findViewById(id);
        // Labels pass through LocaleUtils.getString, so the English key itself is shown when the
        // current language has no entry for it.
        button.setText(LocaleUtils.getString(label));
        button.setOnClickListener(listener);
    }

    private TextView passwordField() {
        return (TextView) findViewById(R.id.COM_GOOD_GD_PKCS_PASSSWORD_VIEW_PASSWORD_FIELD);
    }

    /**
     * Sends the button's type, the stored result code and definition id, and the typed password.
     * If a button is pressed before the first reply, both stored values are still null.
     */
    private void answer(PKCSUnlockEvent.MsgType type) {
        GDPKCSPassword.getInstance().handleClientUnlockRequest(new PKCSUnlockEvent(type, pkcsResultCode, pkcsDefinitionId,
                passwordField().getText().toString()));
    }

    /** The password screen shows the next request, stays with a refused password, and closes when none is left. */
    private void onPkcsUpdate(PKCSUpdate update) {
        TextView message = (TextView) findViewById(R.id.COM_GOOD_GD_PKCS_PASSSWORD_MESSAGE);
        if (update.pkcsInstruction == PKCSUpdate.Instruction.RESPONCE_FOR_GET_NEW_REQUEST) {
            // A false result means no request is left, so the screen closes.
            if (!update.newRequestResult) {
                close();
                return;
            }
            pkcsResultCode = update.statusType;
            // optString returns an empty string when the next request has no "id" entry.
            pkcsDefinitionId = GDRuntimeUI.getInstance().nextPkcsRequest().optString("id");
            message.setText(update.message);
            // The field is emptied so that a password typed for the previous request is not sent
            // again.
            passwordField().setText("");
        } else if (update.pkcsInstruction == PKCSUpdate.Instruction.PASSW_RESULT_PCKS12 && !update.pkcsSetPasswResult) {
            // A refused PKCS12 password keeps the screen open with an error, so the user can try
            // again.
            message.setText(LocaleUtils.getString("Incorrect password"));
        } else if (update.pkcsInstruction == PKCSUpdate.Instruction.PASSW_RESULT_OTP
                && update.status != GDPKCSPassword.PasswordStatus.StatusPasswCorrect) {
            // A failed one-time-password check shows the runtime's own result message.
            message.setText(update.resultMessage);
        } else if (update.pkcsInstruction != null) {
            // Any other instruction fetches the next request when one of the three flags is set,
            // and closes the screen otherwise. An update with a null instruction is ignored.
            if (update.newUIRequest || update.newUIRequestAfterOtp || update.newUIRequestAfterPostpone) {
                GDPKCSPassword.getInstance().handleGetNewRequest();
            } else {
                close();
            }
        }
    }
}
