package n2;

/**
 * What the offer wall tells the app; each call has an empty default.
 */
public interface OfferwallCallback {
  default void onOfferwallLoadingStarted() {
  }

  default void onOfferwallLoadingFinished() {
  }

  default void onOfferwallLoadingFailed(String reason) {
  }

  default void onOfferwallRewardReceived(int reward) {
  }

  default void onOfferwallClosed() {
  }
}
