/*
 * Invoking writes the captured contact into the shared showInviteConfirm state, and a later click
 * on another contact overwrites it.
 */
package ru.syvano.app.ui.friends

import androidx.compose.runtime.MutableState
import ru.syvano.app.data.contacts.PhoneContact

internal class ContactInviteClick(
    private val contact: PhoneContact,
    private val showInviteConfirm: MutableState<PhoneContact?>,
) : () -> Unit {
    override fun invoke() {
        showInviteConfirm.value = contact
    }
}
