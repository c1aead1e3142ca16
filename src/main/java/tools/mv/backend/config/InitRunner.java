/*
 * Runs once at startup. It seeds a default App record for each supported cloud type that has none,
 * refreshes the shared license state, and opens the local web UI when not in development. The
 * license state lives in the static userInfo, which AppController reads and can refresh later
 * through refreshUserInfo.
 */
package tools.mv.backend.config;

import com.google.gson.Gson;

import jakarta.annotation.Resource;

import org.apache.http.client.fluent.Request;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

import tools.mv.backend.entity.App;
import tools.mv.backend.model.AppInfo;
import tools.mv.backend.model.UserInfo;
import tools.mv.backend.service.AppService;
import tools.mv.backend.util.MacUtil;
import tools.mv.backend.util.StringUtil;

@Component
public class InitRunner implements ApplicationRunner {

    @Resource
    private AppService appService;

    @Value("${spring.profiles.active}")
    private String profile;

    /**
     * Shared by all requests. Any refresh that does not confirm vip resets it to expire 0 and vip
     * false.
     */
    public static UserInfo userInfo = new UserInfo();

    @Override
    public void run(ApplicationArguments args) {
        initApps();
        refreshUserInfo(profile);
        openBrowser();
    }

    /**
     * First asks the remote origin for its current time. Only if that time is within three minutes
     * of the local clock does it load the encrypted user record; for example, 2 minutes off passes
     * and 4 minutes off does not. The record counts only when its id equals the md5 of this
     * machine's MAC and its vtime lies in the future.
     */
    public static void refreshUserInfo(String profile) {
        boolean isUpdate = false;
        try {
            int timeout = 10 * 1000;
            String origin = StringUtil.getOrigin(profile);
            String jsonStr = Request.Get(origin + "/api/user/now")
                    .socketTimeout(timeout)
                    .connectTimeout(timeout)
                    .execute().returnContent().asString();
            long time = new JSONObject(jsonStr).getLong("data");
            long abs = Math.abs(System.currentTimeMillis() - time);
            // 1000 * 60 * 3 is three minutes in milliseconds, and abs makes the check hold whether
            // the local clock is ahead or behind.
            if (abs < 1000 * 60 * 3) {
                jsonStr = Request.Get(origin + "/api/user/load?code=" + StringUtil.encryptCode())
                        .socketTimeout(timeout)
                        .connectTimeout(timeout)
                        .execute().returnContent().asString();
                jsonStr = new JSONObject(jsonStr).getString("data");
                jsonStr = StringUtil.decrypt(jsonStr);
                JSONObject json = new JSONObject(jsonStr);
                if (StringUtil.md5(MacUtil.getMac()).equals(json.getString("id"))) {
                    long vtime = json.getLong("vtime");
                    if (vtime > System.currentTimeMillis()) {
                        userInfo.setExpire(vtime);
                        userInfo.setVip(true);
                        isUpdate = true;
                    }
                }
            }
        } catch (Exception e) {
            // Network, parse and decrypt failures are swallowed here and printed only in
            // development; the finally block then marks the user as not vip.
            if (StringUtil.isDev(profile)) {
                e.printStackTrace();
            }
        } finally {
            // Runs for every outcome that did not set isUpdate, including clock skew, an id
            // mismatch or a past vtime, so an earlier vip status never survives a failed refresh.
            if (!isUpdate) {
                userInfo.setExpire(0L);
                userInfo.setVip(false);
            }
        }
    }

    private void openBrowser() {
        if (!StringUtil.isDev(profile)) {
            try {
                // The cmd /c start form opens the default browser on Windows. A failure is ignored
                // and startup carries on.
                new ProcessBuilder("cmd", "/c", "start", "http://localhost:8080").start();
            } catch (Exception e) {
                if (StringUtil.isDev(profile)) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only types with no existing record get one, so a restart never overwrites saved app
     * settings. The first five types share an info with empty fields and the local callback url;
     * MediaFire gets no callback url.
     */
    private void initApps() {
        AppInfo info = new AppInfo("", "", "http://localhost:8080/api/drive/callback");
        if (appService.getByType("GoogleDrive") == null) {
            initApp("GoogleDrive", info);
        }
        if (appService.getByType("OneDrive") == null) {
            initApp("OneDrive", info);
        }
        if (appService.getByType("Dropbox") == null) {
            initApp("Dropbox", info);
        }
        if (appService.getByType("PCloud") == null) {
            initApp("PCloud", info);
        }
        if (appService.getByType("Box") == null) {
            initApp("Box", info);
        }
        if (appService.getByType("MediaFire") == null) {
            initApp("MediaFire", new AppInfo("", "", ""));
        }
    }

    private void initApp(String type, AppInfo info) {
        App app = new App();
        app.setType(type);
        // The AppInfo is stored as its Gson JSON string.
        app.setInfo(new Gson().toJson(info));
        appService.save(app);
    }

}
