/*
 * A decoded group record whose snake_case property names also serve as its JSON keys.
 */
package com.privonor.lib_login.entity.response

import kotlinx.serialization.Serializable

@Serializable
data class GroupInfo(
    val id: Int,
    val is_default: Boolean,
    val is_deletable: Boolean,
    val name: String
)
