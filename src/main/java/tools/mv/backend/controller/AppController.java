/*
 * Serves the app-level API. It forwards feedback and builds an upgrade link against the remote
 * origin for the active profile, reports and refreshes the license state held by InitRunner, and
 * loads or saves the per-type App settings.
 */
package tools.mv.backend.controller;

import com.google.gson.Gson;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.mv.backend.config.InitRunner;
import tools.mv.backend.entity.App;
import tools.mv.backend.model.FeedbackParam;
import tools.mv.backend.model.ResData;
import tools.mv.backend.model.SaveApp;
import tools.mv.backend.util.StringUtil;

@RestController
@RequestMapping("/api/app")
public class AppController extends BaseController {

    @PostMapping("/feedback")
    public ResData feedback(@RequestBody FeedbackParam param) {
        String origin = StringUtil.getOrigin(profile);
        String json = new Gson().toJson(param);
        try {
            // The response body is read and then dropped. A network failure or HTTP error status
            // becomes an error ResData carrying the exception message instead of propagating.
            Request.Post(origin + "/api/feedback/add")
                    .socketTimeout(10 * 1000)
                    .connectTimeout(10 * 1000)
                    .bodyString(json, ContentType.APPLICATION_JSON)
                    .execute().returnContent().asString();
            return ResData.success(null);
        } catch (Exception e) {
            return ResData.error(e.getMessage());
        }
    }

    @GetMapping("/auth")
    public ResData auth() {
        return ResData.success(InitRunner.userInfo);
    }

    @GetMapping("/upgrade")
    public ResData upgrade() {
        String origin = StringUtil.getOrigin(profile);
        // The link carries the same encryptCode value that refreshUserInfo sends to the origin.
        return ResData.success(origin + "/pricing.html?code=" + StringUtil.encryptCode());
    }

    @GetMapping("/refresh")
    public ResData refresh() {
        // Refreshes synchronously, which can take up to the 10 second timeouts for each remote
        // call, then returns the new state through auth.
        InitRunner.refreshUserInfo(profile);
        return auth();
    }

    @GetMapping("/load")
    public ResData load(@RequestParam String type) {
        // A type with no record makes getByType return null and the call fails;
        // BaseController.handleException turns that into an error response.
        return ResData.success(appService.getByType(type).toSaveApp());
    }

    @PostMapping("/save")
    public ResData save(@RequestBody SaveApp param) {
        App app = appService.getByType(param.getType());
        // Only the info of the existing record is replaced, after the submitted info is converted
        // to AppInfo and back to JSON.
        app.setInfo(param.getInfo().toAppInfo().toJson());
        return ResData.success(appService.save(app));
    }

}
