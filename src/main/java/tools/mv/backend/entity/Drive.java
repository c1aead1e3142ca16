/*
 * Maps one row of the drive table: a connected storage account with its type, display name,
 * creation and change times, and two JSON text columns. getDriveAuth parses the auth column with
 * Gson on every call, so changes to the returned DriveAuth stay off the row until auth is written
 * again. toDriveRes copies the id, type, name and times for the API and leaves auth and info out.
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

import tools.mv.backend.model.DriveAuth;
import tools.mv.backend.model.DriveRes;

@Entity
@Table(name = "drive")
@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class Drive {
    /**
     * StringUtil.createDriveId of the type and the account's uuid.
     */
    @Id
    private String id;

    @Column(nullable = false)
    private String type;

    private String name;

    private long ctime;

    private long mtime;

    @Column(nullable = false, columnDefinition = "TEXT")
    private String auth; // gson string of DriveAuth

    @Column(nullable = false, columnDefinition = "TEXT")
    private String info; // gson string of AppInfo

    public DriveAuth getDriveAuth() {
        return new Gson().fromJson(auth, DriveAuth.class);
    }

    public DriveRes toDriveRes() {
        return DriveRes.builder().id(id).type(type).name(name).ctime(ctime).mtime(mtime).build();
    }
}
