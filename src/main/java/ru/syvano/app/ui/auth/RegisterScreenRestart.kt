/*
 * Lets the register screen be re-run from a stored (composer, flags) function.
 * RegisterScreenRestart captures every RegisterScreen argument plus two change masks. Its invoke
 * forwards them, with the supplied composer and flags, to registerScreenContent. That function
 * wraps a RegisterScreen call in a composable lambda and runs it with that composer.
 */
package ru.syvano.app.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Re-invokes registerScreenContent with the captured arguments, the composer and its flags. */
class RegisterScreenRestart(
  val state: RegisterState,
  val onBack: () -> Unit,
  val onPhoneSubmit: () -> Unit,
  val onCodeSubmit: () -> Unit,
  val onResendCode: () -> Unit,
  val onProfileSubmit: () -> Unit,
  val onBackStep: () -> Unit,
  val onDone: () -> Unit,
  val onPhoneChange: (Any?) -> Unit,
  val onCodeChange: (Any?) -> Unit,
  val onNicknameChange: (Any?) -> Unit,
  val onFioChange: (Any?) -> Unit,
  val onEmailChange: (Any?) -> Unit,
  val onAvatarUriSet: (Any?) -> Unit,
  val onAvatarBase64Set: (Any?) -> Unit,
  val onClearError: () -> Unit,
  val changed: Int,
  val changed1: Int
) : Function2<Any?, Any?, Any?> {
  /**
   * Both parameters are cast without a check, so a composer that is not a Composer, or flags that
   * are not an Int, throw ClassCastException; the returned value is Unit.
   */
  override fun invoke(composer: Any?, force: Any?): Any? = registerScreenContent(
      state,
      onBack,
      onPhoneSubmit,
      onCodeSubmit,
      onResendCode,
      onProfileSubmit,
      onBackStep,
      onDone,
      onPhoneChange,
      onCodeChange,
      onNicknameChange,
      onFioChange,
      onEmailChange,
      onAvatarUriSet,
      onAvatarBase64Set,
      onClearError,
      changed,
      changed1,
      composer as Composer,
      force as Int,
  )
}

/**
 * RegisterScreen in the form its restart lambda calls it: the arguments, then the composer. A
 * composable lambda is compiled to a (Composer, Int) function, so the screen runs inside one.
 */
@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS", "UNUSED_PARAMETER")
internal fun registerScreenContent(
  state: RegisterState,
  onBack: () -> Unit, onPhoneSubmit: () -> Unit, onCodeSubmit: () -> Unit, onResendCode: () -> Unit,
  onProfileSubmit: () -> Unit, onBackStep: () -> Unit, onDone: () -> Unit,
  onPhoneChange: (Any?) -> Unit, onCodeChange: (Any?) -> Unit, onNicknameChange: (Any?) -> Unit,
  onFioChange: (Any?) -> Unit, onEmailChange: (Any?) -> Unit, onAvatarUriSet: (Any?) -> Unit,
  onAvatarBase64Set: (Any?) -> Unit, onClearError: () -> Unit,
  changed: Int, changed1: Int, composer: Composer, force: Int,
) {
  // The lambda is run with changed or 1, which sets the lowest bit: a changed of 6 becomes 7, and
  // an odd value such as 5 passes unchanged.
  val content: @Composable () -> Unit = {
    RegisterScreen(state, onBack, onPhoneSubmit, onCodeSubmit, onResendCode, onProfileSubmit, onBackStep, onDone,
      onPhoneChange, onCodeChange, onNicknameChange, onFioChange, onEmailChange, onAvatarUriSet, onAvatarBase64Set, onClearError)
  }
  (content as (Composer, Int) -> Unit)(composer, changed or 1)
}
