/*
 * Stores one app's credentials under its type as a JSON text column, and turns them back into the
 * model objects on demand. getAppInfo parses the column each time it is called, and toSaveApp
 * builds on that parse to produce the web-facing field names.
 */
package tools.mv.backend.entity;

import com.google.gson.Gson;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import tools.mv.backend.model.AppInfo;
import tools.mv.backend.model.SaveApp;

@Entity
@Table(name = "app")
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class App {
    public static final String WAY_CUSTOM = "custom";
    public static final String WAY_SYSTEM = "system";

    @Id
    private String type;

    /**
     * Holds the Gson form of an AppInfo, so the keys are key, secret and callback.
     */
    @Column(nullable = false, columnDefinition = "TEXT")
    private String info; // gson string

    /**
     * A new Gson parses the column on every call, so changes to info show up at once; malformed
     * JSON makes Gson throw.
     */
    public AppInfo getAppInfo() {
        return new Gson().fromJson(info, AppInfo.class);
    }

    public SaveApp toSaveApp() {
        return SaveApp.builder()
                .type(type)
                .info(getAppInfo().toAppInfoWeb())
                .build();
    }
}
