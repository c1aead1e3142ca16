/*
 * Checks the app endpoints: loading and saving the app settings of each type, and their use by a
 * custom auth. It also checks the licence refresh on the free tier and the upgrade link.
 */
package tools.mv.backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppApiTest extends ApiTestBase {

    @Test
    void savedAppSettingsAreLoadedAndUsedByACustomAuth() throws Exception {
        // Before any save, load returns the seeded settings, whose redirect points at the local
        // callback.
        JsonNode seeded = data(apiGet("/api/app/load?type=PCloud")).get("info");
        assertEquals("http://localhost:8080/api/drive/callback", seeded.get("redirectUrl").asText());

        data(apiPost("/api/app/save", "{\"type\":\"PCloud\",\"info\":{\"clientId\":\"my-id\",\"clientSecret\":\"my-secret\","
                + "\"redirectUrl\":\"http://localhost:8080/api/drive/callback\"}}"));
        JsonNode info = data(apiGet("/api/app/load?type=PCloud")).get("info");
        assertEquals("my-id", info.get("clientId").asText());
        assertEquals("my-secret", info.get("clientSecret").asText());
        // way custom makes auth use the saved settings, so the url must carry the saved client id;
        // the trailing & keeps a longer id from matching.
        String url = data(apiPost("/api/drive/auth", "{\"type\":\"PCloud\",\"way\":\"custom\"}")).get("data").asText();
        assertTrue(url.contains("client_id=my-id&"), url);

        // An unknown type is refused both on load and on save.
        assertEquals("error", apiGet("/api/app/load?type=Disk").get("status").asText());
        assertEquals("error", apiPost("/api/app/save", "{\"type\":\"Disk\",\"info\":{}}").get("status").asText());
    }

    @Test
    void refreshLeavesTheFreeTier() throws Exception {
        // With no licence, refresh reports not vip and an expire of 0.
        JsonNode user = data(apiGet("/api/app/refresh"));
        assertFalse(user.get("vip").asBoolean());
        assertEquals(0, user.get("expire").asLong());
    }

    @Test
    void upgradeLinksToThePricingPageWithTheMachineCode() throws Exception {
        String prefix = "https://app.example/pricing.html?code=";
        String link = data(apiGet("/api/app/upgrade")).asText();
        // Only the prefix is fixed; the rest is the machine code, checked below by its decoded
        // length.
        assertTrue(link.startsWith(prefix), link);
        // One block of the 1024-bit RSA key, in base64.
        assertEquals(128, Base64.getDecoder().decode(link.substring(prefix.length())).length);
    }
}
