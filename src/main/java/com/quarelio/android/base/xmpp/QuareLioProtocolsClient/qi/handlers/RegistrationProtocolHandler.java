/*
 * Drives the RGST registration exchange. preHandle stores the caller's email, metadata and company
 * id in the User and Metadata singletons and emits a step-0 message with an empty qiid. handle
 * sends step 0 to processM0, which sends the user's details as step 1, and step 2 to processM2,
 * which records from the server's result whether the user is new. postHandle ends the flow only if
 * User still holds an email.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.handlers;

import com.quarelio.android.base.model.messages.RegistrationMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ErrorCode;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.Metadata;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ProtocolError;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.exceptions.ProtocolHandlerException;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.IProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.ProtocolMessage;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.fsm.State;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;

import java.util.Locale;
import java.util.Map;

public class RegistrationProtocolHandler extends BaseProtocolHandler {

    /**
     * These are the only step-2 results processM2 accepts; any other value becomes an error.
     */
    private static final String REGISTER_STATUS = "register";
    private static final String INUSE_STATUS = "inuse";

    public RegistrationProtocolHandler(String action) {
        super(action);
    }

    @Override
    public IProtocolMessage preHandle(NewMessage clientMessage, Map<String, Object> userParameters) throws
            ProtocolHandlerException {
        logger.info("Registration preliminary step.  Possible GUID update for new user.");

        String email = (String) userParameters.get("email");
        String metaData = (String) userParameters.get("metaData");
        // A missing companyId is rejected below. A non-Integer companyId still throws a
        // ClassCastException rather than ProtocolHandlerException.
        Integer companyId = (Integer) userParameters.get("companyId");
        // A null metaData or companyId is rejected here too, even though the message names only the email.
        if (email == null || metaData == null || companyId == null) {
            throw new ProtocolHandlerException("User-provided email must be present at the start of the RGST Flow");
        }

        logger.info(String.format("Email :: %s", email));
        // These values go into process-wide singletons that processM0 reads when it builds M1.
        User.getInstance().setEmail(email);
        Metadata.getInstance().setMetaDataInfo(metaData);
        User.getInstance().setCompanyId(companyId);

        // The start message has an empty qiid and step 0, so handle sends it to processM0.
        return new ProtocolMessage("RGST", new NewMessage("", "RGST", 0,
                createTimestamp()), State.START_STEP);
    }

    /**
     * Checks only that User still holds an email, ignoring the message and the new-user flag. Both
     * a missing email and any exception map to ERRE4007.
     */
    @Override
    public IProtocolMessage postHandle(NewMessage clientMessage) {
        IProtocolMessage response;

        try {
            logger.info("Registration post-protocol step");

            String email = User.getInstance().getEmail();

            if (email == null) {
                response = ProtocolError.getErrorMessage(ErrorCode.ERRE4007, "Empty email");
                return response;
            }

            response = new ProtocolMessage("RGST", State.END_FLOW);
        } catch (Exception e) {
            response = ProtocolError.getErrorMessage(ErrorCode.ERRE4007, e);
        }

        return response;
    }

    /**
     * Only steps 0 and 2 are handled, and other steps give ERRE4001. The errors built in this
     * handler carry no qiid. The returned state is only logged.
     */
    @Override
    public IProtocolMessage handle(NewMessage clientMessage) {
        IProtocolMessage response;
        int step = clientMessage.getStep();

        try {
            logger.info(String.format("Registration message received :: %s", clientMessage.getJson()));

            switch (step) {
                case 0:
                    response = processM0(clientMessage);
                    break;
                case 2:
                    response = processM2(clientMessage);
                    break;
                default:
                    return ProtocolError.getErrorMessage(ErrorCode.ERRE4001, "ERRE4001- Invalid Step - Action: " + action + " " +
                            "Step: " + step);
            }
        } catch (Exception e) {
            return ProtocolError.getErrorMessage(ErrorCode.ERRE4002, e);
        }

        State responseState = response.getState();

        if (responseState == State.END_STEP) {
            logger.info(String.format("Registration sending..."));
        } else if (responseState == State.LAST_STEP) {
            logger.info(String.format("Registration completed :: Perform additional steps upon protocol completion..."));
        } else if (responseState == State.END_STAGE) {
            logger.info(String.format("Registration completed"));
        } else if (responseState == State.ERROR) {
            logger.info(String.format("Registration completed with error"));
        }

        return response;
    }

    /**
     * Builds M1 from the User singleton with a fresh timestamp and sendMail fixed at 1. A null
     * email gives ERRE4003 instead of a message.
     */
    private IProtocolMessage processM0(NewMessage clientMessage) {
        IProtocolMessage response;

        try {
            logger.info("Generating M1");
            User user = User.getInstance();
            String email = user.getEmail();
            if (email != null) {
                NewMessage m1 = new NewMessage("", clientMessage.getAction(), 1, createTimestamp());
                RegistrationMessage registrationData = new RegistrationMessage();
                registrationData.setEmail(email);
                registrationData.setAuthCode(user.getAuthCode());
                registrationData.setFname(user.getFirstName());
                // Keeps the first two letters of the default locale's language, e.g. "en"; a
                // shorter language code makes substring throw, which is reported as ERRE4003.
                registrationData.setLanguage(Locale.getDefault().getLanguage().substring(0, 2));
                registrationData.setLname(user.getLastName());
                registrationData.setSendMail(1);
                m1.setData(registrationData);
                m1.setMetadata(getMessageMetaData(true));

                response = new ProtocolMessage("RGST", m1, State.END_STEP);
            }else {
                response = ProtocolError.getErrorMessage(ErrorCode.ERRE4003, "Empty email");
            }
        } catch (Exception e) {
            response = ProtocolError.getErrorMessage(ErrorCode.ERRE4003, e);
        }

        return response;
    }

    /**
     * Maps the server's result to User's new-user flag: "inuse" sets false and "register" sets
     * true. Any other value returns ERRE4004, and a null result throws on equals and also ends as
     * ERRE4004.
     */
    private IProtocolMessage processM2(NewMessage clientMessage) {
        IProtocolMessage response;

        try {
            logger.info("Processing M2");

            RegistrationMessage resultData = RegistrationMessage.decodeData(clientMessage);
            String result = resultData.getResult();

            if (result.equals(INUSE_STATUS)) {
                logger.info("Inuse User");
                User.getInstance().setNewUser(false);
            } else if (result.equals(REGISTER_STATUS)) {
                logger.info("New User.  Server will send default password to user.");
                User.getInstance().setNewUser(true);
            } else {
                return ProtocolError.getErrorMessage(ErrorCode.ERRE4004, "More than one user with the email exists or otherwise key is inactive");
            }

            // LAST_STEP is returned for both known results, with no outgoing message attached.
            response = new ProtocolMessage("RGST", State.LAST_STEP);
        } catch (Exception e) {
            response = ProtocolError.getErrorMessage(ErrorCode.ERRE4004, e);
        }

        return response;
    }
}
