package coldfusion.serverless;

/**
 * Facts about running as a serverless (AWS Lambda) function.
 */
public class ServerlessUtil {

    private static boolean validLicense = false;

    /** The Lambda runtime names the function in this environment variable. */
    public static boolean isLambdaEnv() {
        return System.getenv("AWS_LAMBDA_FUNCTION_NAME") != null;
    }

    public static void setIsValidLicense(boolean valid) {
        validLicense = valid;
    }
}
