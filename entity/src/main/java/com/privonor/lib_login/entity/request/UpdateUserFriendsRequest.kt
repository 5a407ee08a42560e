/*
 * Serializable pair of an action string and a user id, keyed "user" in JSON.
 */
package com.privonor.lib_login.entity.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateUserFriendsRequest(
    val action: String,
    @SerialName("user") val userId: String
)
