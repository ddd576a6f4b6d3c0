// Stand-in for the app maker's server: CHPW, the change of a user's password (an action of the QI plugin, also served
// over the WebSocket front). The client proves that it holds kpart1 (SHA-1 of kpart1 XOR a random value that it sends
// masked with the L stream of the challenge) and sends the key material encrypted under the new password.
package xmppstub;

import com.quarelio.android.base.xmpp.protocolmessages.crypto.Data;
import com.quarelio.android.base.xmpp.protocolmessages.crypto.LGenerator;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

final class PasswordChange implements QiPlugin.Action {
    @Override
    public Map<String, Object> answer(QiPlugin.Request r) throws Exception {
        Accounts.Account acc = r.account;
        if (acc == null) throw new Quarelio.Fault("ERCP5001", "Unknown user");
        Map<String, Object> st = r.state();
        Map<String, Object> out = new LinkedHashMap<>();
        if (r.step == 1) {
            String c = Data.random_b16(32);
            st.put("c", c);
            out.put("xorChallenge", Data.XORb16(c, acc.vval, 32));
            out.put("ePChallengeold", acc.epChallenge);
            return out;
        }
        String c = (String) st.remove("c");
        if (r.step != 3 || c == null) throw new Quarelio.Fault("ERCP5003", "Unexpected step");
        String rv = Data.XORb16(String.valueOf(r.data.get("xorRV")), new LGenerator(c, acc.expo, acc.mod).getL(32), 48);
        byte[] proof = MessageDigest.getInstance("SHA-1").digest(Data.XORb16(acc.kpart1, rv, 48).getBytes(StandardCharsets.UTF_8));
        if (!Arrays.equals(proof, Base64.getMimeDecoder().decode(String.valueOf(r.data.get("hashRV")))))
            throw new Quarelio.Fault("ERCP5002", "The key does not match");
        acc.a = String.valueOf(r.data.get("ekPart1"));
        acc.f = String.valueOf(r.data.get("eKpart3"));
        acc.c = String.valueOf(r.data.get("eExpo"));
        acc.epChallenge = String.valueOf(r.data.get("ePChallengenew"));
        acc.passHash = null;
        out.put("hashrv_server", Accounts.sha1(rv));
        return out;
    }
}
