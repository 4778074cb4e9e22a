package ru.syvano.app.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Re-invokes registerScreenContent with the captured arguments, the composer and its flags. */
class RegisterScreenLambda8(
  val state: RegisterState,
  val action1: () -> Unit,
  val action2: () -> Unit,
  val action3: () -> Unit,
  val action4: () -> Unit,
  val action5: () -> Unit,
  val action6: () -> Unit,
  val action7: () -> Unit,
  val value1: (Any?) -> Unit,
  val value2: (Any?) -> Unit,
  val value3: (Any?) -> Unit,
  val value4: (Any?) -> Unit,
  val value5: (Any?) -> Unit,
  val value6: (Any?) -> Unit,
  val value7: (Any?) -> Unit,
  val action8: () -> Unit,
  val changed: Int,
  val changed1: Int
) : Function2<Any?, Any?, Any?> {
  /**
   * The casts assume the caller passes a Composer first and an Int flag second; any other argument
   * types throw ClassCastException here.
   */
  override fun invoke(p1: Any?, p2: Any?): Any? = registerScreenContent(
      state,
      action1,
      action2,
      action3,
      action4,
      action5,
      action6,
      action7,
      value1,
      value2,
      value3,
      value4,
      value5,
      value6,
      value7,
      action8,
      changed,
      changed1,
      p1 as Composer,
      p2 as Int,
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
  val content: @Composable () -> Unit = {
    RegisterScreen(state, onBack, onPhoneSubmit, onCodeSubmit, onResendCode, onProfileSubmit, onBackStep, onDone,
      onPhoneChange, onCodeChange, onNicknameChange, onFioChange, onEmailChange, onAvatarUriSet, onAvatarBase64Set, onClearError)
  }
  (content as (Composer, Int) -> Unit)(composer, changed or 1)
}
