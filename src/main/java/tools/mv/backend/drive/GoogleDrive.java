/*
 * Binds the shared Google Drive helpers to one account. It holds that account's token pair and a
 * Drive client built from the access token. Each BaseDrive operation runs the matching guard check
 * where one exists, then calls the helper with this client. A client exists only once auth is set,
 * whether from the stored AppDrive, callback or newAuth. refresh and newAuth rebuild the client
 * whenever the access token changes, and close drops both.
 */
package tools.mv.backend.drive;

import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.User;

import tools.mv.backend.exception.BusinessException;
import tools.mv.backend.model.AppDrive;
import tools.mv.backend.model.AuthParam;
import tools.mv.backend.model.DeleteParam;
import tools.mv.backend.model.DownloadParam;
import tools.mv.backend.model.DownloadResult;
import tools.mv.backend.model.DriveAuth;
import tools.mv.backend.model.DriveInfo;
import tools.mv.backend.model.ListParam;
import tools.mv.backend.model.ListResult;
import tools.mv.backend.model.MkdirParam;
import tools.mv.backend.model.Node;
import tools.mv.backend.model.RenameParam;
import tools.mv.backend.model.UploadParam;
import tools.mv.backend.util.StringUtil;

public class GoogleDrive extends Google implements BaseDrive {
    /**
     * Mutated in place by refresh, so the object returned from callback or refresh reflects later
     * token changes.
     */
    private DriveAuth auth;
    private Drive client;

    public GoogleDrive(AppDrive appDrive) throws Exception {
        super(appDrive);
        this.auth = appDrive.getAuth();
        if (auth != null) {
            client = createClient(auth.getAccess());
        }
    }

    private Drive createClient(String access) throws Exception {
        return super.buildDriveByToken(access);
    }

    @Override
    public String auth(AuthParam param) throws Exception {
        return super.auth(param.getState(), true);
    }

    @Override
    public DriveAuth callback(AuthParam param) throws Exception {
        GoogleTokenResponse tokenResponse = super.callback(param.getCode());
        String access = tokenResponse.getAccessToken();
        String refresh = tokenResponse.getRefreshToken();
        String scope = tokenResponse.getScope();
        // Substring checks on the granted scope string. If the user unticked Drive access on the
        // consent screen, the tokens are not kept and re-authorization is requested.
        if (scope.contains("drive") && scope.contains("email") && scope.contains("profile") && scope.contains("openid")) {
            GoogleIdToken.Payload payload = super.decodeIdToken(tokenResponse.getIdToken());
            String sub = payload.getSubject();
            // The token subject serves as the account uuid.
            auth = DriveAuth.builder().uuid(sub).access(access).refresh(refresh).build();
            client = createClient(access);
            return auth;
        }
        throw new BusinessException("Please re-authorize and enable Google Drive permissions to continue.");
    }

    @Override
    public DriveInfo info() throws Exception {
        // Only the user and storageQuota fields are requested; limit and usage are passed through
        // as Long values, so a missing one stays null.
        About about = client.about().get().setFields("user,storageQuota").execute();
        About.StorageQuota quota = about.getStorageQuota();
        User user = about.getUser();
        String name = user.getDisplayName();
        String email = user.getEmailAddress();
        Long total = quota.getLimit();
        Long used = quota.getUsage();
        return DriveInfo.builder().name(name).email(email).used(used).total(total).build();
    }

    @Override
    public ListResult list(ListParam param) throws Exception {
        // A null node means the top level, which needs no API call.
        if (param.getNode() == null) {
            return super.virtualFolder();
        }
        return super.listFiles(client, param);
    }

    @Override
    public Node mkdir(MkdirParam param) throws Exception {
        super.createFolderCheck(param);
        return super.createFolder(client, param);
    }

    @Override
    public DownloadResult download(DownloadParam param) throws Exception {
        return super.downloadFile(client, param);
    }

    @Override
    public Node upload(UploadParam param) throws Exception {
        super.uploadFileCheck(param);
        return super.uploadFile(client, param);
    }

    @Override
    public Node rename(RenameParam param) throws Exception {
        super.checkRenameDelete(param.getNode().getId());
        return super.rename(client, param);
    }

    @Override
    public void delete(DeleteParam param) throws Exception {
        super.checkRenameDelete(param.getNode().getId());
        super.delete(client, param);
    }

    @Override
    public boolean expire(Exception e) {
        String msg = StringUtil.getMsg(e);
        // Any error whose message contains "access token" is reported as an expired token,
        // prompting the caller to refresh.
        return msg.contains("access token");
    }

    @Override
    public DriveAuth refresh() throws Exception {
        // Needs the refresh token stored by callback or newAuth. The old refresh token is kept
        // when the response returns none.
        GoogleTokenResponse response = super.refresh(this.auth.getRefresh());
        String access = response.getAccessToken();
        String refresh = response.getRefreshToken();
        this.auth.setAccess(access);
        if (refresh != null) {
            this.auth.setRefresh(refresh);
        }
        client = createClient(access);
        return this.auth;
    }

    @Override
    public void newAuth(DriveAuth auth) throws Exception {
        this.auth = auth;
        this.client = createClient(auth.getAccess());
    }

    /**
     * Drops the token and the client; later operations have no client until newAuth is called.
     */
    @Override
    public void close() {
        this.auth = null;
        this.client = null;
    }
}
