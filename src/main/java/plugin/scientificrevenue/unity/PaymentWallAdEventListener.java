package plugin.scientificrevenue.unity;

/**
 * Implemented by the game to hear of the payment wall ads that the server sent.
 */
public interface PaymentWallAdEventListener {
  void onPaymentWallAdEvents(SRPaymentWallAdEvent[] events);
}
