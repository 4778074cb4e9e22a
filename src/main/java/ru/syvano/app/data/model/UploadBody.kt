/*
 * Request body carrying a file string and its name, both empty by default.
 */
package ru.syvano.app.data.model

data class UploadBody(val file: String = "", val name: String = "")
