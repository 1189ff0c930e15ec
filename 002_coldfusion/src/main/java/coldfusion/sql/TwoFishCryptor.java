package coldfusion.sql;

/**
 * The cipher of passwords stored by old versions; passwords are now encrypted through PasswordUtils.
 */
public class TwoFishCryptor {
}
