/*
 * Checks that the context starts and that the API answers only loopback callers, except for the
 * auth callback.
 */
package tools.mv.backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

class ApplicationTest extends ApiTestBase {

    @Test
    void startsAndAnswersTheLicenceState() throws Exception {
        // A fresh start is not vip and has no drives.
        JsonNode user = data(apiGet("/api/app/auth"));
        assertFalse(user.get("vip").asBoolean());
        assertEquals(0, data(apiGet("/api/drive/list")).size());
    }

    @Test
    void onlyLoopbackReachesTheApiButTheCallbackIsOpen() throws Exception {
        // A caller off loopback gets the refusal as a ResData warn body, read like any other
        // answer.
        String denied = mvc.perform(get("/api/drive/list").with(r -> {
            r.setRemoteAddr("192.0.2.7");
            return r;
        })).andReturn().getResponse().getContentAsString();
        JsonNode res = MAPPER.readTree(denied);
        assertEquals("warn", res.get("status").asText());
        assertEquals("Access Denied", res.get("msg").asText());

        // As in Tomcat, where the dispatcher is mapped to "/", the servlet path is the whole path.
        MockHttpServletResponse callback = mvc.perform(get("/api/drive/callback").servletPath("/api/drive/callback").with(r -> {
            r.setRemoteAddr("192.0.2.7");
            return r;
        })).andReturn().getResponse();
        // The callback stays reachable from outside: it redirects, and with no state it reports
        // the failure base64-encoded in the drive_add cookie.
        assertEquals(302, callback.getStatus());
        assertEquals("State does not exist", new String(Base64.getDecoder().decode(callback.getCookie("drive_add").getValue())));
    }
}
