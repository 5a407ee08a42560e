/*
 * Checks that the login entities map to and from JSON under their snake_case keys, using the
 * default Json configuration of kotlinx.serialization. Requests are encoded and compared as exact
 * strings. Responses are decoded and compared by equals with an instance built in code. Two
 * payloads that lack a required key must throw.
 */
package com.privonor.lib_login.entity

import com.privonor.lib_login.entity.request.UpdateUserDetailsBody
import com.privonor.lib_login.entity.request.UpdateUserFriendsRequest
import com.privonor.lib_login.entity.response.GroupInfo
import com.privonor.lib_login.entity.response.LinkEmailPasswordResponse
import com.privonor.lib_login.entity.response.LinkForSocialAuthResponse
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EntitiesTest {

    @Test
    fun requestsEncodeWithTheirJsonNames() {
        // The match is on the whole string, so the key order and the explicit null for gender are
        // checked as well as the key names.
        assertEquals(
            """{"first_name":"Ann","gender":null,"last_name":"Lee","nickname":"al"}""",
            Json.encodeToString(UpdateUserDetailsBody.serializer(), UpdateUserDetailsBody("Ann", null, "Lee", "al"))
        )
        assertEquals(
            """{"action":"add","user":"u7"}""",
            Json.encodeToString(UpdateUserFriendsRequest.serializer(), UpdateUserFriendsRequest("add", "u7"))
        )
    }

    @Test
    fun responsesDecodeFromTheirJsonKeys() {
        assertEquals(
            GroupInfo(3, true, false, "Friends"),
            Json.decodeFromString(GroupInfo.serializer(), """{"id":3,"is_default":true,"is_deletable":false,"name":"Friends"}""")
        )
        assertEquals(
            LinkEmailPasswordResponse(true),
            Json.decodeFromString(LinkEmailPasswordResponse.serializer(), """{"email_confirmation_required":true}""")
        )
        assertEquals(
            LinkForSocialAuthResponse("https://example.org/link"),
            Json.decodeFromString(LinkForSocialAuthResponse.serializer(), """{"url":"https://example.org/link"}""")
        )
    }

    @Test
    fun decodingFailsWithoutARequiredField() {
        // The empty object has no email_confirmation_required, which decoding requires, so it
        // throws.
        assertThrows(SerializationException::class.java) {
            Json.decodeFromString(LinkEmailPasswordResponse.serializer(), "{}")
        }
        assertThrows(SerializationException::class.java) {
            // The value sits under "link" rather than "url", and the default Json rejects both an
            // unknown key and a missing required one.
            Json.decodeFromString(LinkForSocialAuthResponse.serializer(), """{"link":"x"}""")
        }
    }
}
