/*
 * Checks the contacts data of an account. A user added to ann's contacts appears in her roster,
 * and the app's VCardManager resolves that contact's name from the vCard bob saved on the server.
 * Roster updates and the name lookup both complete asynchronously, so each condition is polled
 * with Accounts.await.
 */
package com.dorrotro.android.data.roster;

import static com.dorrotro.android.data.Accounts.await;
import static com.dorrotro.android.data.Accounts.logIn;
import static com.dorrotro.android.data.Accounts.user;
import static org.junit.Assert.assertEquals;

import com.dorrotro.android.data.Application;
import com.dorrotro.android.data.account.AccountItem;
import com.dorrotro.android.data.extension.vcard.VCardManager;

import java.util.concurrent.Callable;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The contacts tab's data: the roster of the account, with the names of the contacts' vCards. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RosterManagerTest {

    @Test
    public void aUserAddedFromAChatIsListedWithTheNameOfItsVCard() throws Exception {
        final AccountItem ann = logIn("ann");
        final AccountItem bob = logIn("bob");
        VCard vCard = new VCard();
        vCard.setField("FN", "Bob Lee");
        // Saved through Smack's own VCardManager on bob's connection, not the app's VCardManager
        // of the same name used further down.
        org.jivesoftware.smackx.vcardtemp.VCardManager.getInstanceFor(bob.getConnection()).saveVCard(vCard);

        RosterManager.addUserToContacts(ann.getAccount(), user(bob));

        await(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one contact, since ann's roster starts empty in this test and only bob
                // is added.
                return RosterManager.getInstance().getAccountRosterContacts(ann.getAccount()).size() == 1;
            }
        });
        assertEquals(user(bob), RosterManager.getInstance().getAccountRosterContacts(ann.getAccount()).iterator().next().getUser());
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The app's VCardManager looks the name up by bob's JID; the await repeats until
                // it returns the FN value saved above.
                return VCardManager.getInstance().getName(user(bob).getJid()).equals("Bob Lee");
            }
        });
    }
}
