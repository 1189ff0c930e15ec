package coldfusion.serverless;

/**
 * The tracing service CFService loads by name on AWS Lambda.
 */
public interface LambdaXRayService {
}
