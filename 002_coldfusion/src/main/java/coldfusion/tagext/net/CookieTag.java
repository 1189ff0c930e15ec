package coldfusion.tagext.net;

/**
 * The cfcookie tag; here only the longest cookie age the server writes (30 years, in minutes).
 */
public class CookieTag {

    public static final Integer Max_Cookie_Age = Integer.valueOf(30 * 365 * 24 * 60);
}
