/*
 * Bridges PKCS12 password prompts between the GD runtime and the UI layer, which it reaches
 * through UIStateManager listeners. The runtime side is GDRuntimeUI: the singleton registers
 * itself there once, forwards user answers with setPkcsPassword, and pulls pending prompts with
 * nextPkcsRequest. Each handler converts one UI event or runtime result into a PKCSUpdate
 * instruction with type UI_PKCS_UPDATE and broadcasts it. Answers and results also say whether
 * another request is waiting, so the UI can chain prompts without polling separately.
 */
package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.runtime.GDRuntimeUI;
import com.solmetro.gd.service.events.PKCSResetDefinitionEvent;
import com.solmetro.gd.service.events.PKCSUnlockEvent;
import com.solmetro.gd.service.uistate.UIStateManager;
import com.solmetro.gd.service.uistate.ViewOpener;
import com.solmetro.gd.utils.ComponentHolder;

import org.json.JSONObject;

/**
 * This class provides methods for interaction with GD SDK for pkcs12 component.
 */
public final class GDPKCSPassword implements ViewOpener
{
    /**
     * One instance of this class.
     */
    private static GDPKCSPassword instance = null;

    /**
     * The ordinals match the numeric codes exchanged with the runtime, so reordering constants
     * would not change getCode but would confuse readers comparing the two switches.
     */
    public static enum PasswordResultCode
    {
        OtpWithoutErrors, Pkcs12, OtpPasswordIncorrect, GcError;

        public final int getCode()
        {
            int result;
            switch (this) {
                case OtpWithoutErrors:      result = 0;
                                            break;
                case Pkcs12:                result = 1;
                                            break;
                case OtpPasswordIncorrect:  result = 2;
                                            break;
                case GcError:               result = 3;
                                            break;
                default:                    result = -1;
                                            break;
            }
            return result;
        }

        /**
         * Unknown codes map to null rather than throwing, so callers such as handleGetNewRequest
         * can end up with a null statusType in the instruction.
         */
        public static PasswordResultCode fromCode(int code)
        {
            PasswordResultCode result;
            switch(code){
                case 0:  result = OtpWithoutErrors; break;
                case 1:  result = Pkcs12; break;
                case 2:  result = OtpPasswordIncorrect; break;
                case 3:  result = GcError; break;
                default: result = null; break;
            }
            return result;
        }
    }

    public static enum PasswordStatus
    {
        StatusPasswCorrect, StatusPasswInCorrect, StatusDefinitionRemoved, StatusGCError, StatusTimeOut, StatusUnknown;

        /**
         * Unlike PasswordResultCode.fromCode, out-of-range codes fall back to StatusUnknown, so
         * the result is never null; for example 4 gives StatusTimeOut and 7 gives StatusUnknown.
         */
        public static PasswordStatus fromCode(int code)
        {
            PasswordStatus result;
            switch(code){
                case 0:  result = StatusPasswCorrect; break;
                case 1:  result = StatusPasswInCorrect; break;
                case 2:  result = StatusDefinitionRemoved; break;
                case 3:  result = StatusGCError; break;
                case 4:  result = StatusTimeOut; break;
                default: result = StatusUnknown; break;
            }
            return result;
        }
    }
    /**
     * Mutable out-parameter for getNewRequest; the setter is private, so only the enclosing class
     * can fill it, and being an inner class it needs a GDPKCSPassword instance to be created.
     */
    public class StateTypeHolder
    {
        private int statusType;
        public final int getStatusType(){return statusType;}
        private void setStatusTypeVal(int val){statusType = val;}
    }
    /**
     * Out-parameter carrying the requirePassword flag from a runtime request, defaulting to false
     * until set.
     */
    public class RequirePasswordHolder
    {
        private boolean passwordRequired;
        public final boolean getPasswordRequired(){return passwordRequired;}
        private void setRequirePassword(boolean val){passwordRequired = val;}
    }
    /**
     * Out-parameter carrying the requireCert flag from a runtime request, defaulting to false
     * until set.
     */
    public class RequireCertHolder
    {
        private boolean certRequired;
        public final boolean getCertRequired(){return certRequired;}

        private void setRequireCert(boolean val)
        {
            certRequired = val;
        }
    }

    /**
     * Stored by setOpenInstruction but not read anywhere in this class.
     */
    private ComponentHolder.ComponentState openInstruction = null;

    /**
     * This method creates instance of this class.
     * @return The instance of this class.
     */
    public static synchronized GDPKCSPassword getInstance()
    {
        // Registration with GDRuntimeUI happens only on first creation, inside the synchronized
        // block, so the runtime receives this object exactly once; the boolean result of
        // registration is ignored.
        if (null == instance) {
            instance = new GDPKCSPassword();
            instance.registerPasswordCallback();
        }

        return instance;
    }

    /**
     * This method sets instruction for GD-library.
     * @param openInstruction object, that holds instruction details.
     */
    @Override
    public final void setOpenInstruction(ComponentHolder.ComponentState openInstruction) {
        this.openInstruction = openInstruction;
    }

    /**
     * This method handles UI event that gets password or resets password.
     * @param event specifies an event to handle.
     */
    public final void handleClientUnlockRequest( final PKCSUnlockEvent event )
    {
        ComponentHolder.PKCSUpdate instruction = new ComponentHolder.PKCSUpdate(ComponentHolder.UIUpdateType.UI_PKCS_UPDATE);

        // Only OK and Later reach the runtime; Cancel and any other type throw before setPassword
        // is called.
        switch( event.messageType )
        {
            case PKCSPasswordMsgTypeOK:
            {
                boolean res = setPassword(event.passwordResultCode.getCode(),
                        event.definitionId,
                        event.password,
                        event.messageType.getCode());

                // The PKCS12 result fields are filled only for the Pkcs12 code; for other result
                // codes the instruction is still broadcast, but without a pkcsInstruction set
                // here.
                if( PasswordResultCode.Pkcs12 == event.passwordResultCode)
                {
                    instruction.pkcsInstruction = ComponentHolder.PKCSUpdate.Instruction.PASSW_RESULT_PCKS12;
                    if( res )
                    {
                        instruction.pkcsSetPasswResult = true;
                        // The follow-up check runs only after a successful set, so a failed
                        // password never triggers a chained prompt flag.
                        instruction.newUIRequest = isNewRequestPresent();
                    }
                    else
                    {
                        instruction.pkcsSetPasswResult = false;
                    }
                }
                UIStateManager.getInstance().notifyListeners( instruction );

                break;
            }
            case PKCSPasswordMsgTypeCancel:
            {
                GDLog.log( 12, "GDPKCSPassword::handleClientUnlockRequest() : Error! Not supported button 'Cancel'!" );

                throw new IllegalArgumentException( "Pressed/Generated event for unsupported button" );
            }
            case PKCSPasswordMsgTypeLater:
            {
                // Postponing still informs the runtime, passing an empty password with the Later
                // message type, and the return value is not checked.
                setPassword(event.passwordResultCode.getCode(),
                        event.definitionId,
                        "",
                        event.messageType.getCode());
                instruction.pkcsInstruction = ComponentHolder.PKCSUpdate.Instruction.AFTER_POSTPONE;
                instruction.newUIRequestAfterPostpone = isNewRequestPresent();
                UIStateManager.getInstance().notifyListeners( instruction );

                break;
            }
            default:
            {
                GDLog.log( 12, "GDPKCSPassword::handleClientUnlockRequest() : Error! Unknown case for button!" );

                throw new IllegalArgumentException( "Pressed/Generated event for unknown type" );
            }
        }

        return;
    }

    public final void handleResetDefinition( PKCSResetDefinitionEvent event )
    {
        GDLog.log( 12, "GDPKCSPassword::handleResetDefinition() : IN" );

        // The event carries the id as a string; a non-numeric id throws NumberFormatException
        // here, and the runtime's boolean result is discarded.
        resetDefinition(Integer.parseInt(event.definitionId));

        GDLog.log( 12, "GDPKCSPassword::handleResetDefinition() : OUT" );
    }

    public final void handleGetNewRequest()
    {
        GDLog.log( 12, "GDPKCSPassword::handleGetNewRequest() : IN" );

        ComponentHolder.PKCSUpdate instruction =
                new ComponentHolder.PKCSUpdate( ComponentHolder.UIUpdateType.UI_PKCS_UPDATE );

        boolean newRequestFound = false;
        // Fresh holders and empty builders are required because getNewRequest appends to the
        // builders rather than replacing their contents.
        StateTypeHolder statusType = new StateTypeHolder();
        RequirePasswordHolder passwHolder = new RequirePasswordHolder();
        RequireCertHolder certReq = new RequireCertHolder();
        StringBuilder message = new StringBuilder();
        StringBuilder details = new StringBuilder();
        StringBuilder info = new StringBuilder();

        newRequestFound = getNewRequest(statusType, message, details, info, passwHolder, certReq);

        instruction.pkcsInstruction = ComponentHolder.PKCSUpdate.Instruction.RESPONCE_FOR_GET_NEW_REQUEST;
        instruction.newRequestResult = newRequestFound;

        // When no request exists, only newRequestResult=false is meaningful and the detail fields
        // keep their defaults.
        if(instruction.newRequestResult)
        {
            // The runtime status is interpreted with PasswordResultCode, not PasswordStatus; for
            // example status 1 becomes Pkcs12 and status 9 becomes null.
            instruction.statusType = PasswordResultCode.fromCode(statusType.getStatusType());
            instruction.message = message.toString();
            instruction.details = details.toString();
            instruction.info = info.toString();
            instruction.requirePassw = passwHolder.getPasswordRequired();
            instruction.requireCert = certReq.getCertRequired();
        }
        UIStateManager.getInstance().notifyListeners(instruction);

        GDLog.log(12, "GDPKCSPassword::handleGetNewRequest() : instruct(" + instruction);
        GDLog.log(12, "GDPKCSPassword::handleGetNewRequest() : OUT");
    }

    /**
     * Reports a password verification outcome for one definition, sending the numeric id as a
     * string uuid together with the decoded PasswordStatus and message under PASSW_RESULT_OTP.
     */
    private void handleResultWithDefId(int idVal, int statusCode, String message)
    {
        String uuid = Integer.toString(idVal);
        PasswordStatus status = PasswordStatus.fromCode(statusCode);

        GDLog.log(16, "GDPKCSPassword::handleResultWithDefId() : uuid(" + uuid + ") status(" + Integer.toString(statusCode) + "==" + status + ") message(" + message + ")");

        ComponentHolder.PKCSUpdate instruction = new ComponentHolder.PKCSUpdate(ComponentHolder.UIUpdateType.UI_PKCS_UPDATE);

        instruction.pkcsInstruction = ComponentHolder.PKCSUpdate.Instruction.PASSW_RESULT_OTP;
        instruction.newUIRequestAfterOtp = isNewRequestPresent();
        instruction.uuid = uuid;
        instruction.status = status;
        instruction.resultMessage = message;

        UIStateManager.getInstance().notifyListeners(instruction);

        return;
    }

    private boolean registerPasswordCallback() { return GDRuntimeUI.getInstance().setPkcsPasswordUI(this); }

    private boolean setPassword(final int resultCode, final String definitionId, final String password, final int messageType) { return GDRuntimeUI.getInstance().setPkcsPassword(resultCode, definitionId, password, messageType); }

    private boolean resetDefinition(final int definitionId) { return GDRuntimeUI.getInstance().resetPkcsDefinition(definitionId); }

    /**
     * Returns false and leaves every out-parameter untouched when the runtime has no pending
     * request. Missing JSON keys fall back to 0, "" and false, so {"status":1,"message":"m"}
     * yields status 1, message "m", empty details and info, and both flags false.
     */
    private boolean getNewRequest(StateTypeHolder statusCode,
                                         StringBuilder message,
                                         StringBuilder details,
                                         StringBuilder info,
                                         RequirePasswordHolder passwHolder,
                                         RequireCertHolder certReq)
    {
        JSONObject request = GDRuntimeUI.getInstance().nextPkcsRequest();
        if (request == null) {
            return false;
        }
        statusCode.setStatusTypeVal(request.optInt("status"));
        message.append(request.optString("message"));
        details.append(request.optString("details"));
        info.append(request.optString("info"));
        passwHolder.setRequirePassword(request.optBoolean("requirePassword"));
        certReq.setRequireCert(request.optBoolean("requireCert"));
        return true;
    }


    /**
     * Presence is judged only by whether nextPkcsRequest returns a non-null object; its contents
     * are not inspected.
     */
    private boolean isNewRequestPresent() { return GDRuntimeUI.getInstance().nextPkcsRequest() != null; }

}
