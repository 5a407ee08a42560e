/*
 * A decoded response holding one flag, read from the JSON key email_confirmation_required into a
 * camelCase property.
 */
package com.privonor.lib_login.entity.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LinkEmailPasswordResponse(
    @SerialName("email_confirmation_required")
    val emailConfirmationRequired: Boolean
)
