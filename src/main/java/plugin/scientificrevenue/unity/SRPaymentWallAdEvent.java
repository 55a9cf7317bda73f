/*
 * Holds one payment wall ad as twelve public final strings that the game reads directly, without
 * getters. The constructor copies each argument into the field of the same name, in the same
 * order, and checks nothing, so a null argument stays null in its field.
 */
package plugin.scientificrevenue.unity;

/**
 * One payment wall ad as the game reads it; type is "" for a listing of the current ads.
 */
public class SRPaymentWallAdEvent {
  public final String type;
  public final String paymentWallPackageId;
  public final String paymentWallKey;
  public final String paymentWallAdKey;
  public final String kind;
  public final String paymentWallHeading;
  public final String shortTitle;
  public final String longTitle;
  public final String currencyTitle;
  public final String callToAction;
  public final String extra;
  public final String urgency;

  /**
   * Every parameter is a String, so two swapped arguments at a call site still compile; callers
   * must follow this exact order.
   */
  public SRPaymentWallAdEvent(String type, String paymentWallPackageId, String paymentWallKey,
      String paymentWallAdKey, String kind, String paymentWallHeading, String shortTitle, String longTitle,
      String currencyTitle, String callToAction, String extra, String urgency) {
    this.type = type;
    this.paymentWallPackageId = paymentWallPackageId;
    this.paymentWallKey = paymentWallKey;
    this.paymentWallAdKey = paymentWallAdKey;
    this.kind = kind;
    this.paymentWallHeading = paymentWallHeading;
    this.shortTitle = shortTitle;
    this.longTitle = longTitle;
    this.currencyTitle = currencyTitle;
    this.callToAction = callToAction;
    this.extra = extra;
    this.urgency = urgency;
  }
}
