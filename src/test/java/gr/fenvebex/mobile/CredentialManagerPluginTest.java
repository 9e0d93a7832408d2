/*
 * Tests the CredentialManager plugin against the password provider stub. The stub keeps only the
 * last saved username and password in shared preferences, so a second save replaces the first.
 */
package gr.fenvebex.mobile;

import static gr.fenvebex.mobile.WebApp.data;
import static gr.fenvebex.mobile.WebApp.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CredentialManagerPluginTest {

    private WebApp web;

    @Before
    public void launch() throws Exception {
        web = new WebApp("CredentialManager");
    }

    @Test
    public void getPasswordGivesTheOneSavedLast() throws Exception {
        assertTrue(data(web.call("savePassword", "{username: 'ann', password: 'first'}")).getBoolean("saved"));
        assertTrue(data(web.call("savePassword", "{username: 'bob', password: 'second'}")).getBoolean("saved"));

        // getPassword takes no options and gets back whatever the provider holds.
        JSONObject saved = data(web.call("getPassword", "{}"));
        assertTrue(saved.getBoolean("hasCredential"));
        assertEquals("bob", saved.getString("username"));
        assertEquals("second", saved.getString("password"));
    }

    @Test
    public void getPasswordWithNoneSavedHasNoCredentialAndNoError() throws Exception {
        JSONObject none = data(web.call("getPassword", "{}"));
        // The provider's NoCredentialException comes back as a successful answer with
        // hasCredential false, not as a rejection.
        assertFalse(none.getBoolean("hasCredential"));
        assertFalse(none.has("error"));
    }

    @Test
    public void savePasswordRejectsMissingOrEmptyFields() throws Exception {
        assertEquals("username and password are required", error(web.call("savePassword", "{password: 'pw'}")));
        // An empty password counts as missing, the same as an absent username.
        assertEquals("username and password are required",
            error(web.call("savePassword", "{username: 'ann', password: ''}")));
    }
}
