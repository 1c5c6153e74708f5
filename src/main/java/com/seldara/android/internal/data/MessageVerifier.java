/*
 * Builds an EC public key once from a fixed Base64 X.509 key, then checks each signature against
 * it. If the key fails to load, the error is logged and the key stays null. After that, every
 * verify call returns false rather than throwing.
 */
package com.seldara.android.internal.data;

import android.util.Base64;

import com.seldara.android.internal.RealGem;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the backend's reward signatures: SHA256withECDSA over the message's UTF-8 bytes, Base64,
 * against the backend's public key.
 */
public final class MessageVerifier {
  private static final String PUBLIC_KEY =
      "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEzwfunZH/kX1nrr1t5kUC8ZKtCfnFy0DJ9EB+0DdLrKnR74MapQPVF0aOk5lamsoTavjWf3TEoLnZKX0HqOqQkg==";

  private final PublicKey mPublicKey;

  public MessageVerifier() {
    PublicKey key = null;
    try {
      // X509EncodedKeySpec takes the DER SubjectPublicKeyInfo bytes that the Base64 text decodes
      // to.
      key = KeyFactory.getInstance("EC")
          .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
    }
    catch (Exception e) {
      RealGem.logError("Could not load the reward key", e);
    }
    mPublicKey = key;
  }

  /**
   * False for a wrong, malformed or missing signature.
   */
  public boolean verify(String message, String signature) {
    if (mPublicKey == null || signature == null) {
      return false;
    }
    try {
      // A new Signature is created on every call, because Signature objects hold state and are not
      // meant to be shared between threads.
      Signature verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(mPublicKey);
      verifier.update(message.getBytes(StandardCharsets.UTF_8));
      // Bad Base64 throws IllegalArgumentException, which the catch below turns into false.
      return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }
    catch (Exception e) {
      return false;
    }
  }
}
