/*
 * Shared base for the API tests. It boots the app with MockMvc, injects the three repositories and
 * empties them before each test. Its helpers send requests and read the ResData JSON back. Tests
 * usually wrap apiPost or apiGet in data, which fails the test unless the status is success. They
 * add drives through addDrive or its local and server variants.
 */
package tools.mv.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

import tools.mv.backend.repository.DriveRepository;
import tools.mv.backend.repository.PlanRepository;
import tools.mv.backend.repository.TaskRepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * The whole application on an in-memory database, called through MockMvc from 127.0.0.1. Every
 * test starts with no drives, tasks or plans.
 */
@SpringBootTest(properties = "spring.datasource.url=jdbc:h2:mem:mv;DB_CLOSE_DELAY=-1")
@AutoConfigureMockMvc
public abstract class ApiTestBase {
    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected DriveRepository driveRepository;
    @Autowired
    protected TaskRepository taskRepository;
    @Autowired
    protected PlanRepository planRepository;

    protected static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Runs before every test. DB_CLOSE_DELAY=-1 keeps the H2 database alive as long as the JVM, so
     * without this step rows would carry over between tests and test classes.
     */
    @BeforeEach
    void cleanDatabase() {
        taskRepository.deleteAll();
        planRepository.deleteAll();
        driveRepository.deleteAll();
    }

    /**
     * The whole ResData answer.
     */
    protected JsonNode apiPost(String path, String json) throws Exception {
        // Reads the body whatever the HTTP status, so error and warn answers are parsed too.
        String body = mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(json))
                .andReturn().getResponse().getContentAsString();
        return MAPPER.readTree(body);
    }

    protected JsonNode apiGet(String path) throws Exception {
        return MAPPER.readTree(mvc.perform(get(path)).andReturn().getResponse().getContentAsString());
    }

    /**
     * The data of an answer that must be a success.
     */
    protected static JsonNode data(JsonNode res) {
        // The whole answer is the assertion message, so a failure shows the status and msg that
        // came back.
        assertEquals("success", res.get("status").asText(), res.toString());
        return res.get("data");
    }

    protected static String json(Object value) throws Exception {
        return MAPPER.writeValueAsString(value);
    }

    /**
     * Adds a drive through /api/drive/auth and returns its id.
     */
    protected String addDrive(String authJson) throws Exception {
        // Expects a drive answer and not a url, so only types that save at once, without a
        // provider redirect, can be added this way.
        JsonNode result = data(apiPost("/api/drive/auth", authJson));
        assertEquals("drive", result.get("type").asText());
        return result.get("data").get("id").asText();
    }

    /**
     * The auth JSON of an FTP or SFTP drive on a TestServers server; more adds fields.
     */
    protected static String serverAuth(String type, int port, String path, String password, String more) {
        return "{\"type\":\"" + type + "\",\"" + type.toLowerCase() + "\":{\"host\":\"127.0.0.1\",\"port\":" + port
                + ",\"username\":\"user\",\"password\":\"" + password + "\",\"path\":\"" + path + "\"" + more + "}}";
    }

    protected String addLocalDrive(String path) throws Exception {
        // json() quotes and escapes the path, so backslashes in Windows paths survive.
        return addDrive("{\"type\":\"LocalDrive\",\"local\":{\"path\":" + json(path) + "}}");
    }
}
