/*
 * Serializable body holding name, gender and nickname values; first and last name use snake_case
 * JSON keys.
 */
package com.privonor.lib_login.entity.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateUserDetailsBody(
    @SerialName("first_name") val firstName: String?,
    val gender: String?,
    @SerialName("last_name") val lastName: String?,
    val nickname: String?
)
