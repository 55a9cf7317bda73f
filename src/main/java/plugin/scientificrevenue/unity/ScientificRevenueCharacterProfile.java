package plugin.scientificrevenue.unity;

/**
 * The character profile part of the bridge; the bridge only makes it.
 */
public class ScientificRevenueCharacterProfile {
}
