/*
 * Reports whether biometric unlock is usable and shows the system biometric prompt. state picks
 * its API by SDK level: BiometricManager from API 29 (with the BIOMETRIC_WEAK authenticator from
 * API 30), otherwise the fingerprint feature check and FingerprintManager. auth builds a
 * BiometricPrompt whose negative button, success callback, error callback and own exception path
 * all compete for one AtomicBoolean, so the first result to arrive is the only one passed to Done.
 */
package app.garsavik;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.concurrent.atomic.AtomicBoolean;

/** Biometric lock on the platform APIs: capability detection and the system prompt. */
final class BioLock {

    private BioLock() {}

    /** Biometric capability: "ok", "noenroll" or "none". */
    static String state(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // Service looked up by name; a null service means no biometric support.
                BiometricManager bm =
                        (BiometricManager) context.getSystemService(Context.BIOMETRIC_SERVICE);
                if (bm == null) return "none";
                // API 29 only offers the no-arg form.
                //noinspection deprecation
                int rc = Build.VERSION.SDK_INT >= 30
                        ? bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                        : bm.canAuthenticate();
                if (rc == BiometricManager.BIOMETRIC_SUCCESS) return "ok";
                if (rc == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) return "noenroll";
                // Any other code, such as no hardware or hardware unavailable, reports "none".
                return "none";
            }
            PackageManager pm = context.getPackageManager();
            // Devices without the fingerprint feature report "none" without touching
            // FingerprintManager.
            if (!pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) return "none";
            //noinspection deprecation
            FingerprintManager fm =
                    (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fm == null || !fm.isHardwareDetected()) return "none";
            //noinspection deprecation
            return fm.hasEnrolledFingerprints() ? "ok" : "noenroll";
        } catch (Throwable ignored) {
            // Any throwable during detection is treated as no capability.
            return "none";
        }
    }

    interface Done { void result(String st); }   // "ok" | "cancel" | "lockout" | "none" | "fail"

    /**
     * Shows the system prompt. done receives exactly one result; the returned signal cancels
     * the prompt.
     */
    static CancellationSignal auth(Activity activity, String title, String cancelLbl, final Done done) {
        // Set by whichever path reports first; later reports are dropped, for example an error
        // arriving after the negative button was pressed.
        final AtomicBoolean latch = new AtomicBoolean(false);
        // Returned on every path so callers can always call cancel; after a build failure it is
        // attached to no prompt.
        final CancellationSignal sig = new CancellationSignal();
        try {
            BiometricPrompt.Builder b = new BiometricPrompt.Builder(activity)
                    .setTitle(title)
                    .setNegativeButton(cancelLbl, activity.getMainExecutor(),
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface d, int w) {
                                    // Delivered on the main thread through the activity's main
                                    // executor.
                                    if (latch.compareAndSet(false, true)) done.result("cancel");
                                }
                            });
            if (Build.VERSION.SDK_INT >= 29) {
                // No extra confirm tap is required after a passive biometric such as a face match.
                b.setConfirmationRequired(false);
            }
            if (Build.VERSION.SDK_INT >= 30) {
                // Uses the same BIOMETRIC_WEAK class that state() checks on API 30+, so the prompt
                // accepts what state() reported as available.
                b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);
            }
            BiometricPrompt p = b.build();
            BiometricPrompt.AuthenticationCallback cb =
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(
                                BiometricPrompt.AuthenticationResult r) {
                            if (latch.compareAndSet(false, true)) done.result("ok");
                        }
                        @Override public void onAuthenticationError(int code, CharSequence err) {
                            if (!latch.compareAndSet(false, true)) return;
                            // Both lockout codes become "lockout"; missing or unavailable
                            // biometrics become "none"; user cancel, system cancel and timeout
                            // become "cancel"; every other code becomes "fail".
                            done.result(code == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT
                                    || code == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT
                                    ? "lockout"
                                    : (code == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS
                                    || code == BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT
                                    || code == BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE
                                    ? "none"
                                    : (code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                    || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                                    || code == BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT
                                    ? "cancel" : "fail")));
                        }
                    };
            // Callbacks run on the main executor; cancelling sig dismisses the prompt.
            p.authenticate(sig, activity.getMainExecutor(), cb);
            return sig;
        } catch (Throwable ignored) {
            // An exception while building or showing the prompt reports "fail", unless a result
            // was already delivered.
            if (latch.compareAndSet(false, true)) done.result("fail");
            return sig;
        }
    }
}
