package n2;

/**
 * Why the offer wall is not ready.
 */
public final class SeldaRaError {
  private final String mMessage;

  private SeldaRaError(String message) {
    mMessage = message;
  }

  public static SeldaRaError create(String message) {
    return new SeldaRaError(message);
  }

  public String getMessage() {
    return mMessage;
  }

  @Override
  public String toString() {
    return "SeldaRaError: " + mMessage;
  }
}
