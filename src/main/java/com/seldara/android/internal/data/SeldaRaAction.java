/*
 * Parses the JSON text of an offer-wall action into one of three subclasses, chosen by its "type"
 * field, using the shared Gson. Subclass fields bind by their serialized names. Gson ignores
 * unknown fields, and missing fields keep their Java defaults.
 */
package com.seldara.android.internal.data;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * An action the offer-wall page asks for with a seldara://&lt;action&gt; link, whose host is the
 * action as JSON (percent-encoded in the link), e.g. {"type":"open_browser","url":"https://..."}.
 */
public abstract class SeldaRaAction {
  /**
   * Null for text that is not an action the SDK knows.
   */
  public static SeldaRaAction parse(String action) {
    try {
      JsonObject json = Data.jsonParser().fromJson(action, JsonObject.class);
      // A missing "type" makes get() return null, so getAsString throws. Malformed or null text
      // also throws. All of these end in the catch below as null.
      String type = json.get("type").getAsString();
      switch (type) {
        case "open_browser":
          // Parsed again from the JSON tree so the subclass's @SerializedName fields are filled.
          // For example, {"type":"reward","campaign_id":7,"amount":50} gives campaignId 7 and
          // amount 50.
          return Data.jsonParser().fromJson(json, OpenBrowserGemAction.class);
        case "open_play_store":
          return Data.jsonParser().fromJson(json, OpenPlayStoreGemAction.class);
        case "reward":
          return Data.jsonParser().fromJson(json, Reward.class);
        default:
          return null;
      }
    }
    catch (RuntimeException e) {
      return null;
    }
  }

  public static final class OpenBrowserGemAction extends SeldaRaAction {
    @SerializedName("url")
    public String url;
  }

  public static final class OpenPlayStoreGemAction extends SeldaRaAction {
    @SerializedName("app_id")
    public String appId;

    @SerializedName("url")
    public String url;
  }

  /**
   * A reward for an offer; the signature covers user, campaign id, amount and the salt.
   */
  public static final class Reward extends SeldaRaAction {
    @SerializedName("user")
    public String user;

    @SerializedName("campaign_id")
    public long campaignId;

    @SerializedName("amount")
    public int amount;

    /**
     * false when the key is absent.
     */
    @SerializedName("completed")
    public boolean completed;

    /**
     * Base64 text, or null when absent; MessageVerifier.verify returns false for null.
     */
    @SerializedName("signature")
    public String signature;
  }
}
