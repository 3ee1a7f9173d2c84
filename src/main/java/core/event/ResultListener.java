package core.event;

/** Told the yes/no outcome of a request handed to the platform (verification, billing). */
public interface ResultListener {
  void confirmPayment(boolean confirmed);
}
