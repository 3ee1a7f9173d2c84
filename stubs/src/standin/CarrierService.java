package standin;

import core.event.ResultListener;

/**
 * STAND-IN, not the carrier's service. The handset's carrier verifies the client (kinds 2 and 3)
 * and bills phone-credit purchases (kind 2 from the purchase screen); neither exists here. This
 * stand-in answers every request at once as refused / unpaid.
 */
public final class CarrierService {
  private CarrierService() {
  }

  public static void request(int kind, ResultListener listener) {
    listener.confirmPayment(false);
  }
}
