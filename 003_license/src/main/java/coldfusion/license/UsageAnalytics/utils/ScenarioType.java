package coldfusion.license.UsageAnalytics.utils;

/**
 * The kinds of online licence that an activation response names and LicenseManager tells apart.
 */
public enum ScenarioType {
    CLOUD_ONLINE_HOURLY,
    CLOUD_ONLINE_YEARLY
}
