/*
 * Wraps the androidx biometric API. A caller checks isBiometricAvailable first, then authenticate
 * shows the system prompt and sends its outcome to one of three lambdas. Both methods accept only
 * BIOMETRIC_WEAK authenticators, so the availability check and the prompt agree on which sensors
 * count.
 */
package ru.syvano.app.util

import android.content.Context
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.inject.Inject
import javax.inject.Singleton
import androidx.biometric.BiometricManager as AndroidxBiometricManager

@Singleton
class BiometricManager @Inject constructor() {

    /**
     * Returns true only when canAuthenticate reports BIOMETRIC_SUCCESS for weak biometrics; any
     * other status, such as no hardware or nothing enrolled, gives false.
     */
    fun isBiometricAvailable(context: Context): Boolean {
        val biometricManager = AndroidxBiometricManager.from(context)
        return biometricManager.canAuthenticate(
            AndroidxBiometricManager.Authenticators.BIOMETRIC_WEAK
        ) == AndroidxBiometricManager.BIOMETRIC_SUCCESS
    }

    fun authenticate(
        activity: FragmentActivity,
        title: String = "Вход в MILANA",
        subtitle: String = "Подтвердите личность",
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onFailed: () -> Unit
    ) {
        // Callbacks run on the main thread through this executor, so the lambdas may update the UI
        // directly.
        val executor = ContextCompat.getMainExecutor(activity)
        val biometricPrompt = BiometricPrompt(activity, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    onSuccess()
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    onError(errString.toString())
                }
                // Called for a rejected attempt while the prompt stays open; errors, including a
                // tap on the negative button, arrive in onAuthenticationError instead.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    onFailed()
                }
            })

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText("Использовать PIN")
            .setAllowedAuthenticators(
                AndroidxBiometricManager.Authenticators.BIOMETRIC_WEAK
            )
            .build()

        biometricPrompt.authenticate(promptInfo)
    }
}
