/*
 * Reads phone numbers from the device contacts provider and turns them into one PhoneContact per
 * distinct normalized number. read queries phone rows sorted by display name, ignoring case, and
 * passes each number through normalizePhone. It drops numbers that are too short or already seen,
 * and uses the normalized number as the name when the stored name is blank.
 */
package ru.syvano.app.data.contacts

import android.content.ContentResolver
import android.provider.ContactsContract

object ContactsReader {

    /**
     * Keeps only digits, then strips a leading 8 of any length, then strips a leading 7 only from
     * 11-digit results: "+7 (912) 345-67-89" becomes "79123456789" and then "9123456789", and "8
     * 912 345 67 89" becomes "9123456789" too.
     */
    fun normalizePhone(p: String): String {
        return p.replace(Regex("\\D"), "")
            .let {
                if (it.startsWith("8")) it.substring(1) else it
            }
            .let {
                if (it.startsWith("7") && it.length == 11) it.substring(1) else it
            }
    }

    fun read(resolver: ContentResolver): List<PhoneContact> {
        val out = mutableListOf<PhoneContact>()
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        val sort = "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE ASC"
        // A null cursor from the provider yields an empty list instead of an error.
        val cursor = resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection, null, null, sort
        ) ?: return emptyList()

        cursor.use { c ->
            val colId = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val colName = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val colNum = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val seen = mutableSetOf<String>()
            while (c.moveToNext()) {
                val raw = c.getString(colNum) ?: continue
                val norm = normalizePhone(raw)
                // Anything under 10 digits after normalization is skipped, so short service
                // numbers never appear.
                if (norm.length < 10) continue
                // add returns false for a repeat, so the first row in name order keeps a shared
                // number.
                if (!seen.add(norm)) continue
                out.add(PhoneContact(
                    id = c.getLong(colId),
                    name = c.getString(colName)?.trim().orEmpty().ifBlank { norm },
                    number = raw.trim(),
                    normalized = norm
                ))
            }
        }
        return out
    }
}
