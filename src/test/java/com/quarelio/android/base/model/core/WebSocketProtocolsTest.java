package com.quarelio.android.base.model.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quarelio.android.base.common.Constants;
import com.quarelio.android.base.model.protocol.SHA1;
import com.quarelio.android.base.xmpp.protocolmessages.VerificationMessage;
import com.quarelio.android.base.xmpp.smack.utils.AesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import xmppstub.TestServer;
import xmppstub.XmppServer;

/** The WebSocket protocol clients against the server stand-in's WebSocket front, at the URL of the app's settings. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketProtocolsTest {
    @Test
    public void registerVerifyAuthenticate() throws Exception {
        XmppServer server = TestServer.get();
        Context context = RuntimeEnvironment.getApplication();
        Constants.load(context);
        String email = "wes@example.com";
        assertEquals("1", new Registration(Constants.QI_URL, email, 0, Locale.ENGLISH, context).call());
        String passHash = SHA1.hash_output_b16(server.lastMail(email, "password"));
        Verification verification = new Verification(Constants.QI_URL, email, passHash, context);
        assertEquals("success", verification.call());
        VerificationMessage crypto = verification.getFinalResult();
        AesUtil key = new AesUtil(true, passHash);
        String kpart3 = key.decryptString(crypto.getF());
        assertEquals("success", new Authentication(Constants.QI_URL, crypto.getB(), crypto.getE(), crypto.getD(), kpart3, email, context, false).call());
    }
}
