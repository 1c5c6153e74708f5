package n2;

import com.seldara.android.internal.RealGem;

/**
 * The SDK's public calls, over the set-up RealGem.
 */
public final class SeldaRa {
  private static final SeldaRa INSTANCE = new SeldaRa();

  public static SeldaRa get() {
    return INSTANCE;
  }

  public void registerOfferwallCallback(OfferwallCallback callback) {
    RealGem.get().getOfferWall().addCallback(callback);
  }

  public void unregisterOfferwallCallback(OfferwallCallback callback) {
    RealGem.get().getOfferWall().removeCallback(callback);
  }
}
