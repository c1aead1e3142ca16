/*
 * Covers the redirect authorisation of the cloud drive types. auth must give a provider url with
 * the right client id and a state, and the callback must use that state once, report errors and
 * save nothing. Both helpers send the same MockHttpSession, so the auth and callback requests of a
 * test act as one browser session. The last test covers refusals that come before any redirect.
 */
package tools.mv.backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The provider hosts can't be reached here, so every code exchange fails, and the callback must
 * report that failure.
 */
class CloudDriveAuthTest extends ApiTestBase {

    private final MockHttpSession session = new MockHttpSession();

    private String callback(String query) throws Exception {
        MockHttpServletResponse res = mvc.perform(get(URI.create("/api/drive/callback?" + query)).session(session)).andReturn().getResponse();
        // Every callback, success or failure, redirects to the front end and leaves its message
        // base64-encoded in the drive_add cookie; the helper returns it decoded.
        assertEquals("http://localhost:8080", res.getRedirectedUrl());
        return new String(Base64.getDecoder().decode(res.getCookie("drive_add").getValue()));
    }

    private JsonNode auth(String json) throws Exception {
        return MAPPER.readTree(mvc.perform(post("/api/drive/auth").session(session)
                .contentType("application/json").content(json)).andReturn().getResponse().getContentAsString());
    }

    @Test
    void redirectTypesGiveTheProviderUrlAndReportTheFailedExchange() throws Exception {
        // Each row pairs a type with the client id its default app puts in the url.
        String[][] types = {{"GoogleDrive", "YOUR_GOOGLE_CLIENT_ID"}, {"OneDrive", "YOUR_ONEDRIVE_CLIENT_ID"},
                {"Dropbox", "YOUR_DROPBOX_APP_KEY"}, {"PCloud", "YOUR_PCLOUD_CLIENT_ID"}, {"Box", "YOUR_BOX_CLIENT_ID"}};
        for (String[] type : types) {
            JsonNode result = data(auth("{\"type\":\"" + type[0] + "\",\"way\":\"system\"}"));
            assertEquals("url", result.get("type").asText());
            String url = result.get("data").asText();
            // The id must be followed by & or end the url, so a longer id that merely starts the
            // same way fails.
            assertTrue(url.contains("client_id=" + type[1] + "&") || url.endsWith("client_id=" + type[1]), url);
            // The regex keeps the hex digits of the state parameter; if no state is found the
            // whole url is kept and the length check fails.
            String state = url.replaceAll(".*[?&]state=([0-9a-f]+).*", "$1");
            assertEquals(32, state.length(), url);

            // The first callback uses up the state and fails at the code exchange, so its message
            // is not the expiry message.
            String failure = callback("state=" + state + "&code=abc");
            assertNotEquals("State expired", failure, type[0]);
            // Repeating the same state gives State expired, so a state is spent after one use
            // whatever the outcome.
            assertEquals("State expired", callback("state=" + state + "&code=abc"), type[0]);
        }
        assertEquals(0, driveRepository.count());
    }

    @Test
    void callbackErrors() throws Exception {
        // An unknown state reads as expired, while a missing state reads as not existing.
        assertEquals("State expired", callback("state=unknown&code=abc"));
        assertEquals("State does not exist", callback("code=abc"));
        // An error parameter comes before any state check; the message is error_description when
        // present, otherwise the error code.
        assertEquals("The user said no", callback("error=access_denied&error_description=The%20user%20said%20no"));
        assertEquals("access_denied", callback("error=access_denied"));
    }

    @Test
    void aCloudTypeNeedsAnAppAndMediaFireSignsInAtOnce() throws Exception {
        // A cloud type sent without a way is refused with this message.
        assertEquals("No default app exists in the system", auth("{\"type\":\"Box\"}").get("msg").asText());
        // This type signs in during auth itself, so the unreachable host makes auth fail at once.
        JsonNode mediaFire = auth("{\"type\":\"MediaFire\",\"way\":\"system\",\"mediafire\":{\"email\":\"a@b.c\",\"password\":\"p\"}}");
        assertEquals("error", mediaFire.get("status").asText());
        assertEquals(0, driveRepository.count());
    }
}
