/*
 * Copies the four values of an SDK payment wall slot into public final fields when it is built, so
 * later reads never go back to the slot; toString prints all four on one line.
 */
package plugin.scientificrevenue.unity;

import com.scientificrevenue.api.PaymentWallSlot;

/**
 * A payment wall slot's values, as the game reads them.
 */
public class SRPaymentWallSlotWrapper {
  public final String sku;
  public final String currency;
  public final long amount;
  public final long priceMicros;

  public SRPaymentWallSlotWrapper(PaymentWallSlot slot) {
    sku = slot.getSku();
    currency = slot.getCurrency();
    amount = slot.getAmount();
    priceMicros = slot.getPriceMicros();
  }

  @Override
  public String toString() {
    return "SRPaymentWallSlot{sku=" + sku + ", currency=" + currency + ", amount=" + amount + ", priceMicros="
        + priceMicros + "}";
  }
}
