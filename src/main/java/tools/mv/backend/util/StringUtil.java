/*
 * Static helpers used across the backend: salted MD5 hashing, RSA encryption with a fixed embedded
 * public key, cookie creation, and cron validation against a five-minute minimum gap. It also
 * formats byte sizes and checks type and status strings against allowed values, throwing
 * BusinessException when a value is rejected. The class keeps only constants. checkCron relies on
 * running its two checks in order, and checkDriveType falls back to checkAppType for app-backed
 * drives.
 */
package tools.mv.backend.util;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.crypto.digest.DigestUtil;

import com.google.gson.Gson;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.scheduling.support.CronExpression;

import tools.mv.backend.config.InitRunner;
import tools.mv.backend.entity.Task;
import tools.mv.backend.exception.BusinessException;
import tools.mv.backend.model.DriveAuth;
import tools.mv.backend.model.TaskResult;

public class StringUtil {

    private final static String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDVWNLdXNfzUytvJhReEATTHNITcbAMRr+0EG4TkyWP8imd2fSJgtfxqaJ8qwUZIdHNYzNkvUKMsNVWpacgVk6HhUEhOwYN4faD31DVlHGEJIShrVj2qB+XvQ/oTj3uFXgyESIP+VtWOK30KEF2ZqI1Qb254gNWxazxki5bioZvZQIDAQAB";

    /**
     * Shared by every caller of nowDate; DateTimeFormatter is immutable, so threads may share it.
     */
    private final static DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Only md5 prepends this salt. createDriveId hashes without it, so the two kinds of hash are
     * not interchangeable.
     */
    private final static String SALT = "MV-Tools";

    public static boolean isVip() {
        return InitRunner.userInfo.isVip();
    }

    public static String encryptCode() {
        // Encrypts whatever string MacUtil.getMac returns and yields the Base64 form of the RSA
        // output.
        return encrypt(MacUtil.getMac());
    }

    public static String md5(String text) {
        return DigestUtil.md5Hex(SALT + text);
    }

    /**
     * Path "/" makes the browser send the cookie with every request path. By the servlet Cookie
     * rules, a negative maxAge keeps it only for the browser session and zero deletes it.
     */
    public static void addCookie(HttpServletResponse response, String name, String value, int maxAge) {
        Cookie cookie = new Cookie(name, value);
        cookie.setMaxAge(maxAge);
        cookie.setPath("/");
        response.addCookie(cookie);
    }

    public static boolean isDev(String profile) {
        return "dev".equals(profile);
    }

    public static String getOrigin(String profile) {
        if (StringUtil.isDev(profile)) {
            return "http://localhost";
        }
        return "https://app.example";
    }

    /**
     * The decrypted bytes become text with the platform default charset. This mirrors encrypt,
     * which turns its input into bytes with getBytes in the same charset.
     */
    public static String decrypt(String encryptBase64) {
        final RSA rsaPublic = new RSA(null, PUBLIC_KEY);
        // 使用公钥解密
        final byte[] decrypt = rsaPublic.decrypt(Base64.decode(encryptBase64), KeyType.PublicKey);
        return new String(decrypt);
    }

    public static String encrypt(String data) {
        final RSA rsaPublic = new RSA(null, PUBLIC_KEY);
        byte[] encryptData = rsaPublic.encrypt(data.getBytes(), KeyType.PublicKey);
        return Base64.encode(encryptData);
    }

    /**
     * Validity is checked first because isCronIntervalValid parses the expression again. That
     * parse would throw a parse exception instead of giving the format error.
     */
    public static void checkCron(String cron) {
        if (!isValidCron(cron)) {
            throw new BusinessException("Cron expression format error");
        }
        if (!isCronIntervalValid(cron)) {
            throw new BusinessException("Cron expression interval too short");
        }
    }

    public static boolean isValidCron(String cron) {
        try {
            CronExpression.parse(cron);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isCronIntervalValid(String cron) {
        List<Long> times = nextExecutionTimes(cron, 2);
        if (times.size() < 2) {
            return false;
        }

        long first = times.get(0);
        long second = times.get(1);
        long diffMillis = second - first;
        long minInterval = 5 * 60 * 1000;

        return diffMillis >= minInterval;
    }

    /**
     * Starts from the current time in the system zone. Each result is an epoch-millisecond instant
     * strictly after the previous one, and the list ends early if the expression has no further
     * firing.
     */
    public static List<Long> nextExecutionTimes(String cron, int count) {
        CronExpression expression = CronExpression.parse(cron);
        List<Long> results = new ArrayList<>();
        ZonedDateTime time = ZonedDateTime.now();

        for (int i = 0; i < count; i++) {
            time = expression.next(time);
            if (time == null) {
                break;
            }
            results.add(time.toInstant().toEpochMilli());
        }

        return results;
    }

    public static String nowDate() {
        return LocalDateTime.now().format(DATE_FORMATTER);
    }

    /**
     * Divides by 1024 until the value is below 1024 or the unit reaches EB. For 1536, one division
     * gives 1.5 and the result is "1.50KB". Negative input prints "0B", and the decimal separator
     * follows the default locale.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return (bytes < 0 ? "0" : bytes) + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB", "EB"};
        double value = bytes;
        int unitIndex = -1;
        while (value >= 1024 && unitIndex < units.length - 1) {
            value /= 1024;
            unitIndex++;
        }
        return String.format("%.2f%s", value, units[unitIndex]);
    }

    public static String uuid() {
        // Removing the dashes leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static boolean needApp(String type) {
        switch (type) {
            case "GoogleDrive":
            case "OneDrive":
            case "Dropbox":
            case "PCloud":
            case "Box":
            case "MediaFire":
                return true;
        }
        return false;
    }

    public static String checkAppType(String type) {
        if (needApp(type)) {
            return type;
        }
        throw new BusinessException("App type does not exist");
    }

    public static String checkDriveType(String type) {
        if ("LocalDrive".equals(type)) {
            return type;
        }
        if ("FTP".equals(type)) {
            return type;
        }
        if ("SFTP".equals(type)) {
            return type;
        }
        if ("WebDAV".equals(type)) {
            return type;
        }
        // A null type fails every equals check above and then makes the switch in needApp throw.
        // That exception, like the app-type error, is caught here and reported as an unknown drive
        // type.
        try {
            return checkAppType(type);
        } catch (Exception e) {
            throw new BusinessException("Drive type does not exist");
        }
    }

    /**
     * Hashes the type plus the UUID without the salt, so the same pair always yields the same
     * 32-character id.
     */
    public static String createDriveId(String type, DriveAuth auth) {
        String uuid = auth.getUuid();
        if (uuid == null) {
            throw new BusinessException("Drive UUID is empty");
        }
        return DigestUtil.md5Hex(type + uuid);
    }

    public static String base64(String text) {
        return Base64.encode(text);
    }

    public static String checkTaskType(String type) {
        if ("copy".equals(type)) {
            return type;
        }
        if ("tran".equals(type)) {
            return type;
        }
        if ("sync".equals(type)) {
            return type;
        }
        if ("backup".equals(type)) {
            return type;
        }
        throw new BusinessException("Task type error");
    }

    /**
     * Any status outside both this set and the taskIsRun set, null included, counts as neither
     * done nor running.
     */
    public static boolean taskIsDone(String status) {
        return "Canceled".equals(status)
                || "Success".equals(status)
                || "Failed".equals(status)
                || "Warning".equals(status)
                || "Error".equals(status);
    }

    public static boolean taskIsRun(String status) {
        return "Pending".equals(status)
                || "Running".equals(status);
    }

    public static boolean taskIsPending(String status) {
        return "Pending".equals(status);
    }

    public static boolean taskIsRunning(String status) {
        return "Running".equals(status);
    }


    /**
     * Falls back to the full stack trace when the throwable has no message. getMsg falls back to
     * toString instead, which gives the class name.
     */
    public static String getMsgOrTrace(Throwable e) {
        String msg = e.getMessage();
        if (msg != null) {
            return msg;
        }
        return getTrace(e);
    }

    public static String getMsg(Throwable e) {
        String msg = e.getMessage();
        if (msg != null) {
            return msg;
        }
        return e.toString();
    }

    public static String getTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }


    /**
     * A null result is stored as the JSON of an empty TaskResult, and a null msg as an empty
     * string. This way the task never gets null in these fields.
     */
    public static void changeTask(Task task, TaskResult result, String status, String msg) {
        if (result == null) {
            result = new TaskResult();
        }
        if (msg == null) {
            msg = "";
        }
        task.setResult(new Gson().toJson(result));
        task.setStatus(status);
        task.setMsg(msg);
    }
}
