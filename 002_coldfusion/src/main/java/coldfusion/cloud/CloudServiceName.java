package coldfusion.cloud;

/**
 * The cloud services a configuration can be for.
 */
public enum CloudServiceName {
    S3, SNS, SQS, DYNAMODB, LAMBDA, SERVICE_BUS, AZURE_BLOB, PUBSUB, STORAGE, FIRESTORE
}
