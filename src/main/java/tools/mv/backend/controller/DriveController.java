/*
 * Manages connected drives: listing, renaming, deleting, reporting space, and adding them through
 * a two-step authorization. auth either finishes at once for drives that need no redirect, or
 * stores the AuthParam in the session under a fresh state and returns a url. callback later takes
 * that param back by state, completes the exchange and saves the drive. Each drive is keyed by an
 * id derived from its type and credentials, so authorizing the same account again updates the
 * existing record.
 */
package tools.mv.backend.controller;

import com.google.gson.Gson;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.mv.backend.entity.App;
import tools.mv.backend.entity.Drive;
import tools.mv.backend.exception.BusinessException;
import tools.mv.backend.model.AppDrive;
import tools.mv.backend.model.AuthJumpResult;
import tools.mv.backend.model.AuthParam;
import tools.mv.backend.model.AuthResult;
import tools.mv.backend.model.DriveAuth;
import tools.mv.backend.model.DriveInfo;
import tools.mv.backend.model.DriveRes;
import tools.mv.backend.model.EntityParam;
import tools.mv.backend.model.EntityRenameParam;
import tools.mv.backend.model.FTPParam;
import tools.mv.backend.model.LocalParam;
import tools.mv.backend.model.MediaFireParam;
import tools.mv.backend.model.ResData;
import tools.mv.backend.model.SFTPParam;
import tools.mv.backend.model.WebDAVParam;
import tools.mv.backend.util.DriveUtil;
import tools.mv.backend.util.StringUtil;

@RestController
@RequestMapping("/api/drive")
public class DriveController extends BaseController {

    /**
     * With base set, the answer comes from the stored auth without contacting the drive. Otherwise
     * a DriveUtil queries the drive and try-with-resources closes it.
     */
    @PostMapping("/space")
    public ResData space(@RequestBody EntityParam param) throws Exception {
        Drive drive = getDriveNotNull(param.getId());
        Boolean base = param.getBase();
        if (base != null && base) {
            return ResData.success(drive.getDriveAuth().toDriveInfo());
        }
        try (DriveUtil driveUtil = new DriveUtil(appService, driveService, drive)) {
            DriveInfo info = driveUtil.info();
            return ResData.success(info);
        }
    }

    @GetMapping("/list")
    public ResData list() {
        List<Drive> drives = driveService.listAll();
        // sorted() uses the natural ordering of DriveRes.
        List<DriveRes> result = drives.stream().map(Drive::toDriveRes).sorted().collect(Collectors.toList());
        return ResData.success(result);
    }

    @PostMapping("/rename")
    public ResData rename(@RequestBody EntityRenameParam param) {
        String did = param.getId();
        String name = param.getName();
        Drive drive = driveService.rename(did, name);
        return ResData.success(drive.toDriveRes());
    }

    @PostMapping("/delete")
    public ResData delete(@RequestBody EntityParam param) {
        driveService.delete(param.getId());
        return ResData.success(null);
    }

    /**
     * Reached by the provider's redirect, which is why AuthInterceptor lets this path through from
     * any address. Every failure is reported back to the UI instead of raised: in development as a
     * base64 JSON query parameter to the dev server's callback page, otherwise in a drive_add
     * cookie.
     */
    @GetMapping("/callback")
    public void callback(@RequestParam(value = "state", required = false) String state,
                         @RequestParam(value = "code", required = false) String code,
                         @RequestParam(value = "error", required = false) String error,
                         @RequestParam(value = "error_description", required = false) String errorDescription
    ) throws Exception {
        boolean isDev = StringUtil.isDev(profile);
        String jumpUrl = isDev ? "http://localhost:5173/callback" : "http://localhost:8080";
        DriveUtil driveUtil = null;
        try {
            // errorDescription is checked before error, so the more detailed provider message wins
            // when both are present.
            if (errorDescription != null) throw new Exception(errorDescription);
            if (error != null) throw new Exception(error);
            if (state == null) throw new BusinessException("State does not exist");
            AuthParam param = (AuthParam) session.getAttribute(state);
            if (param == null) throw new BusinessException("State expired");
            // The state is removed before the exchange, so each state works only once, even if the
            // exchange then fails.
            session.removeAttribute(state);

            param.setCode(code);
            // The full query parameter map is handed to the drive code along with code.
            param.setMap(request.getParameterMap());
            App app = getAppByType(param.getType(), param.getWay());
            driveUtil = new DriveUtil(appService, driveService, param.getType(), AppDrive.builder().info(
                    app == null ? null : app.getAppInfo()
            ).build());
            DriveAuth auth = driveUtil.callback(param);
            DriveInfo info = driveUtil.info();

            Drive saved = saveDrive(param, createDriveName(info), auth);
            if (isDev) {
                AuthJumpResult result = AuthJumpResult.builder().status("success").data(saved.getId()).build();
                response.sendRedirect(jumpUrl + "?json=" + StringUtil.base64(new Gson().toJson(result)));
            } else {
                // 3600 * 24 seconds is one day. On success the cookie holds the saved drive id; on
                // failure it holds the base64 error message.
                StringUtil.addCookie(response, "drive_add", saved.getId(), 3600 * 24);
                response.sendRedirect(jumpUrl);
            }
        } catch (Exception e) {
            if (isDev) {
                AuthJumpResult result = AuthJumpResult.builder().status("error").data(e.getMessage()).build();
                response.sendRedirect(jumpUrl + "?json=" + StringUtil.base64(new Gson().toJson(result)));
            } else {
                StringUtil.addCookie(response, "drive_add", StringUtil.base64(e.getMessage()), 3600 * 24);
                response.sendRedirect(jumpUrl);
            }
        } finally {
            // Closed by hand in finally, because the instance is created partway through the try
            // block and may still be null.
            if (driveUtil != null) {
                driveUtil.close();
            }
        }
    }

    @PostMapping("/auth")
    public ResData auth(@RequestBody AuthParam param) throws Exception {
        String type = StringUtil.checkDriveType(param.getType());

        // Users without vip may add at most one drive per type; vip users have no such limit.
        if (!StringUtil.isVip() && driveService.hasTypeDrive(type)) {
            throw new BusinessException("The free version allows only one drive of the same type to be added." +
                    " Please upgrade and try again.");
        }

        App app = getAppByType(param.getType(), param.getWay());
        // needApp decides whether the type must have an App record. Types that need one must find
        // it for the chosen way, and types that don't must not have one.
        if (!StringUtil.needApp(type)) {
            if (app != null) throw new BusinessException("No app required");
        } else {
            if (app == null) throw new BusinessException("No default app exists in the system");
        }

        // The fresh state ties this request to the later callback through the session.
        param.setState(StringUtil.uuid());

        try (DriveUtil driveUtil = new DriveUtil(appService, driveService, type, AppDrive.builder().info(
                app == null ? null : app.getAppInfo()
        ).build())) {
            String url = driveUtil.auth(param);
            // A null url means the drive authorizes without a redirect, so callback and info run
            // here and the drive is saved right away.
            if (url == null) {
                DriveAuth auth = driveUtil.callback(param);
                DriveInfo info = driveUtil.info();
                Drive saved = saveDrive(param, createDriveName(info), auth);
                return ResData.success(AuthResult.builder().type("drive").data(saved.toDriveRes()).build());
            } else {
                // Stored only when a redirect is needed; callback looks it up by the state that
                // comes back on the redirect.
                session.setAttribute(param.getState(), param);
                return ResData.success(AuthResult.builder().type("url").data(url).build());
            }
        }
    }

    /**
     * Takes the first non-null of email, then name, then the first connection detail present.
     * Those are the local absolute path, user@host:port for FTP or SFTP, the WebDAV username, or
     * the MediaFire email. With none of these, the name falls back to a random Drive0 to Drive999.
     */
    private String createDriveName(DriveInfo info) {
        String name = info.getEmail();
        if (name == null) {
            name = info.getName();
        }
        if (name == null) {
            LocalParam localParam = info.getLocal();
            if (localParam != null) {
                name = new File(localParam.getPath()).getAbsolutePath();
            }
            FTPParam ftpParam = info.getFtp();
            if (name == null && ftpParam != null) {
                name = ftpParam.getUsername() + "@" + ftpParam.getHost() + ":" + ftpParam.getPort();
            }
            SFTPParam sftpParam = info.getSftp();
            if (name == null && sftpParam != null) {
                name = sftpParam.getUsername() + "@" + sftpParam.getHost() + ":" + sftpParam.getPort();
            }
            WebDAVParam webDavParam = info.getWebdav();
            if (name == null && webDavParam != null) {
                name = webDavParam.getUsername();
            }
            MediaFireParam mediaFireParam = info.getMediafire();
            if (name == null && mediaFireParam != null) {
                name = mediaFireParam.getEmail();
            }
        }
        if (name == null) {
            // nextInt(1000) gives 0 to 999, so two drives can get the same fallback name.
            name = "Drive" + (new Random()).nextInt(1000);
        }
        return name;
    }

    /**
     * The drive id comes from the type and auth, so authorizing the same account again finds the
     * existing drive and only updates its name and auth. A new drive copies the app's info JSON,
     * or "{}" when there is no app.
     */
    private Drive saveDrive(AuthParam param, String name, DriveAuth auth) {
        App app = getAppByType(param.getType(), param.getWay());
        String did = StringUtil.createDriveId(param.getType(), auth);
        String authStr = new Gson().toJson(auth);

        Drive checkDrive = driveService.get(did);
        if (checkDrive != null) return editDrive(checkDrive, name, authStr);
        return driveService.add(did, param.getType(), name, authStr, app == null ? "{}" : app.getInfo());
    }

    /**
     * The drive keeps its id, type and stored app info; only name and auth change.
     */
    private Drive editDrive(Drive drive, String name, String authStr) {
        drive.setName(name);
        drive.setAuth(authStr);
        driveService.update(drive);
        return drive;
    }

}
