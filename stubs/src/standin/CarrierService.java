package standin;

import core.event.ResultListener;

/**
 * STAND-IN, not the carrier's service. The handset's carrier verifies the client (kinds 2 and 3)
 * and bills phone-credit purchases (kind 2 from the purchase screen); neither exists here. Like
 * the real service, it answers later, from its own thread; every answer is refused / unpaid.
 */
public final class CarrierService {
  private CarrierService() {
  }

  public static void request(int kind, final ResultListener listener) {
    new Thread() {
      public void run() {
        try {
          Thread.sleep(300);
        } catch (InterruptedException e) {
          return;
        }
        listener.confirmPayment(false);
      }
    }.start();
  }
}
