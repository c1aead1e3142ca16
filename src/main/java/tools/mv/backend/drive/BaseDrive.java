/*
 * Defines the contract each cloud drive adapter fulfils. It covers authorisation links and
 * callbacks, account info, listing, folder creation, download, upload, rename and delete. A
 * DownloadResult from one drive's download feeds another drive's upload. The expire, refresh and
 * newAuth hooks let a caller detect an expired access token, get a new one and install it.
 * isLimited and isWarning sort the remaining exceptions into limit hits and errors that can be
 * ignored.
 */
package tools.mv.backend.drive;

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

/**
 * DriveParent supplies default bodies for auth, needSize, refreshed, loadAuth, isLimited,
 * isWarning, supportName and finish. An adapter that extends it, such as Box, only has to write
 * the remaining methods.
 */
public interface BaseDrive {

    // 当前网盘授权时的链接
    String auth(AuthParam param) throws Exception;

    // 授权回调时获取各种参数
    DriveAuth callback(AuthParam param) throws Exception;

    // 获取网盘空间使用情况、账号等信息
    DriveInfo info() throws Exception;

    // 罗列根目录或者指定目录下的所有文件和文件夹
    ListResult list(ListParam param) throws Exception;

    // 在根目录或者指定目录下新建文件夹
    Node mkdir(MkdirParam param) throws Exception;

    // 下载文件
    DownloadResult download(DownloadParam param) throws Exception;

    // 上传文件
    Node upload(UploadParam param) throws Exception;

    // 重命名文件和文件夹
    Node rename(RenameParam param) throws Exception;

    // 删除文件和文件夹
    void delete(DeleteParam param) throws Exception;

    // 不支持的字符自动替换
    String supportName(String name);

    // 上传文件是否需要知道本文件大小
    boolean needSize();

    // 当前异常是否是access过期
    boolean expire(Exception ex);

    // 获取新的access
    DriveAuth refresh() throws Exception;

    // 设置新的认证
    void newAuth(DriveAuth auth) throws Exception;

    // 完成本次转换
    void finish() throws Exception;

    // 关闭当前网盘
    void close();

    // 当前网盘是否已经刷新过access
    boolean refreshed();

    // 获取授权数据
    DriveAuth loadAuth();

    // 接口调用次数已超出限制
    boolean isLimited(Exception ex);

    // 当前异常是否可以不用管
    boolean isWarning(Exception ex);

}
