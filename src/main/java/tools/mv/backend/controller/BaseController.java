/*
 * Base class for the API controllers. It injects the services, the servlet request, response and
 * session, and the active profile. It turns any exception from a subclass handler into a ResData
 * and offers the app and drive lookups the subclasses share.
 */
package tools.mv.backend.controller;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestController;

import tools.mv.backend.entity.App;
import tools.mv.backend.entity.Drive;
import tools.mv.backend.exception.BusinessException;
import tools.mv.backend.model.ResData;
import tools.mv.backend.service.AppService;
import tools.mv.backend.service.DriveService;
import tools.mv.backend.service.TaskService;
import tools.mv.backend.task.ManageTask;
import tools.mv.backend.util.StringUtil;

@RestController
public class BaseController {

    @Resource
    public AppService appService;
    @Resource
    public DriveService driveService;
    @Resource
    public TaskService taskService;
    @Resource
    public ManageTask manageTask;

    /**
     * Spring injects proxies that resolve to the current request, response and session, so one
     * controller instance can use them across concurrent requests.
     */
    @Resource
    public HttpServletRequest request;
    @Resource
    public HttpServletResponse response;
    @Resource
    public HttpSession session;

    @Value("${spring.profiles.active}")
    public String profile;

    public static final Logger logger = LoggerFactory.getLogger(BaseController.class);

    /**
     * A BusinessException becomes a warn response, logged with its detail but without a stack
     * trace. Any other exception becomes an error response, logged with the stack trace.
     */
    @ExceptionHandler(Exception.class)
    public ResData handleException(Exception e) {
        String msg = StringUtil.getMsg(e);
        if (e instanceof BusinessException be) {
            logger.warn("Global Warning: " + msg + be.getDetail());
            return ResData.warn(msg);
        }
        logger.error("Global Error: " + msg, e);
        return ResData.error(msg);
    }

    /**
     * way chooses the user-configured app ("custom") or the system app ("system"). Any other
     * value, including null, gives null, which callers treat as no app.
     */
    public App getAppByType(String type, String way) {
        if (App.WAY_CUSTOM.equals(way)) {
            return appService.getByType(type);
        } else if (App.WAY_SYSTEM.equals(way)) {
            return appService.getSystemByType(type);
        }
        return null;
    }

    /**
     * A null or empty id returns null instead of failing; a non-empty id with no stored drive
     * throws BusinessException.
     */
    public Drive getDrive(String id) {
        if (id == null || id.isEmpty()) return null;
        Drive drive = driveService.get(id);
        if (drive == null) {
            throw new BusinessException("Drive does not exist");
        }
        return drive;
    }

    /**
     * For cases where an id is required, so an empty id also ends as "Drive does not exist".
     */
    public Drive getDriveNotNull(String id) {
        Drive drive = getDrive(id);
        if (drive == null) {
            throw new BusinessException("Drive does not exist");
        }
        return drive;
    }

}
