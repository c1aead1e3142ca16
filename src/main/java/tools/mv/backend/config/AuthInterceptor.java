/*
 * Rejects every /api request that does not come from the loopback address, except the drive
 * authorization callback. WebConfig registers it, and it runs before each matching handler.
 */
package tools.mv.backend.config;

import com.google.gson.Gson;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

import tools.mv.backend.model.ResData;

@Component
public class AuthInterceptor implements HandlerInterceptor {
    /*
     * Only requests from the local machine may reach the api,
     * except for the drive authorization callback url.
     * */
    @Override
    public boolean preHandle(HttpServletRequest request, @NotNull HttpServletResponse response, @NotNull Object handler) throws IOException {
        // Both the IPv6 and the IPv4 loopback forms are checked, because either can show up as the
        // remote address.
        if (!"0:0:0:0:0:0:0:1".equals(request.getRemoteAddr()) && !"127.0.0.1".equals(request.getRemoteAddr())
                && !"/api/drive/callback".equals(request.getServletPath())) {
            // A denied request still gets status 200 with a JSON warn body, and returning false
            // keeps the handler from running.
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(new Gson().toJson(ResData.warn("Access Denied")));
            return false;
        }
        return true;
    }
}
