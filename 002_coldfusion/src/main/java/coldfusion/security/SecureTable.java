package coldfusion.security;

/**
 * Who is logged in for the current request (cflogin).
 */
public class SecureTable {

    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
