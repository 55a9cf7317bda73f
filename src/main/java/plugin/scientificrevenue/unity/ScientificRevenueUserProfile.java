package plugin.scientificrevenue.unity;

/**
 * The user profile part of the bridge; the bridge only makes it.
 */
public class ScientificRevenueUserProfile {
}
