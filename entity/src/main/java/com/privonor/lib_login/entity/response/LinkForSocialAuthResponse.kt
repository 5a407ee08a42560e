/*
 * A decoded response holding a single string, read from and written to the JSON key url.
 */
package com.privonor.lib_login.entity.response

import kotlinx.serialization.Serializable

@Serializable
data class LinkForSocialAuthResponse(val url: String)
