/*
 * Stores and loads per-type App records through the repository, and builds a default App for a
 * fixed set of type names from built-in key, secret and callback values. getByType reads only what
 * was saved, while getSystemByType never touches the repository. Both return null when nothing
 * matches.
 */
package tools.mv.backend.service;

import jakarta.annotation.Resource;

import org.springframework.stereotype.Service;

import tools.mv.backend.entity.App;
import tools.mv.backend.model.AppInfo;
import tools.mv.backend.repository.AppRepository;

@Service
public class AppService {
    @Resource
    private AppRepository appRepository;

    public App save(App app) {
        return appRepository.save(app);
    }

    public App getByType(String type) {
        return appRepository.findById(type).orElse(null);
    }

    /**
     * Each recognized type gets its own key and secret but the same callback. The AppInfo is
     * serialized to JSON and stored in the App beside the type. Matching is exact and
     * case-sensitive, so "box" or null yields null.
     */
    public App getSystemByType(String type) {
        AppInfo info = null;
        String callback = "http://localhost:8080/api/drive/callback";
        if ("Box".equals(type)) {
            info = AppInfo.builder().key("YOUR_BOX_CLIENT_ID").secret("YOUR_BOX_CLIENT_SECRET").callback(callback).build();
        } else if ("Dropbox".equals(type)) {
            info = AppInfo.builder().key("YOUR_DROPBOX_APP_KEY").secret("YOUR_DROPBOX_APP_SECRET").callback(callback).build();
        } else if ("GoogleDrive".equals(type)) {
            info = AppInfo.builder().key("YOUR_GOOGLE_CLIENT_ID").secret("YOUR_GOOGLE_CLIENT_SECRET").callback(callback).build();
        } else if ("OneDrive".equals(type)) {
            info = AppInfo.builder().key("YOUR_ONEDRIVE_CLIENT_ID").secret("YOUR_ONEDRIVE_CLIENT_SECRET").callback(callback).build();
        } else if ("MediaFire".equals(type)) {
            info = AppInfo.builder().key("YOUR_MEDIAFIRE_APP_ID").secret("YOUR_MEDIAFIRE_API_KEY").callback(callback).build();
        } else if ("PCloud".equals(type)) {
            info = AppInfo.builder().key("YOUR_PCLOUD_CLIENT_ID").secret("YOUR_PCLOUD_CLIENT_SECRET").callback(callback).build();
        }
        return info == null ? null : new App(type, info.toJson());
    }

}
