/*
 * xUtils table mapping for the one stored user row. LoginActivity writes the typed name and
 * password here before api signs in, and api stores the server's key back into the row.
 */
package cn.com.fenvolio.fms.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The signed-in user, one row in the xUtils DB: the name the server knows, its current UserKey,
 * and the name and password typed at sign-in, which api uses to sign in again.
 */
@Table(name = "user")
public class User {
    /**
     * The database assigns this on insert, so a new User holds 0 until it is saved.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    /**
     * LoginActivity sets this and localUserName to the same typed name.
     */
    @Column(name = "userName")
    private String userName;
    /**
     * LoginActivity never writes this. After a sign-in it holds a key the server maps back to this
     * user.
     */
    @Column(name = "userKey")
    private String userKey;
    @Column(name = "localUserName")
    private String localUserName;
    @Column(name = "localPassword")
    private String localPassword;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getLocalUserName() {
        return localUserName;
    }

    public void setLocalUserName(String localUserName) {
        this.localUserName = localUserName;
    }

    public String getLocalPassword() {
        return localPassword;
    }

    public void setLocalPassword(String localPassword) {
        this.localPassword = localPassword;
    }
}
