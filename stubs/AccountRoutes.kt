/*
 * Part of the API server stand-in: profile, account deletion requests, the modules list with each
 * module's definition, and record creation checked against that definition.
 */
package app.zenbedor.stubs

import app.zenbedor.stubs.ApiServer.Failure
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private val EXPONENTS = mapOf("JPY" to 0, "KWD" to 3)

fun exponent(currency: String) = EXPONENTS[currency] ?: 2

fun ApiServer.accountRoutes(modules: List<JSONObject>) {
    route("GET", "profile/summary") { call ->
        val account = call.user()
        val member = call.ws().member(account.getString("email"))!!
        JSONObject().put("email", account.getString("email")).put("workspace", call.ws().name)
            .put("role", member.getString("role_key")).put("permissions", member.optJSONArray("permissions") ?: JSONArray())
            .put("first_name", account.optString("first_name")).put("last_name", account.optString("last_name"))
    }
    route("POST", "profile/details") { call ->
        if (!call.permitted("edit_own_profile")) throw Failure(403, "You may not edit your profile in this workspace.")
        val first = call.body.optString("first_name").trim()
        val last = call.body.optString("last_name").trim()
        if (first.isEmpty() || last.isEmpty() || first.length > 80 || last.length > 80) throw Failure(422, "Enter a first and last name of at most 80 characters.")
        call.user().put("first_name", first).put("last_name", last)
        JSONObject().put("first_name", first).put("last_name", last)
    }
    route("POST", "privacy/deletion-request") { call ->
        if (!call.body.optBoolean("confirm")) throw Failure(422, "Confirm the deletion request.")
        val request = call.user().optJSONObject("deletion_request")
            ?: JSONObject().put("id", UUID.randomUUID().toString()).put("status", "received").also { call.user().put("deletion_request", it) }
        JSONObject().put("request", request)
    }
    route("GET", "modules") { call ->
        JSONObject().put("data", JSONArray(modules.map { module ->
            val right = module.optString("right")
            JSONObject(module.toString()).put("allowed", if (right.isEmpty()) module.optBoolean("allowed") else call.permitted(right))
        }))
    }
    route("POST", "([a-z][a-z-]*)/records") { call ->
        val module = modules.firstOrNull { it.getString("slug") == call.arg(1) && it.optJSONObject("fields") != null }
            ?: throw Failure(404, "This module has no create form.")
        if (!call.permitted(module.getString("right"))) throw Failure(403, "You may not create records in this module.")
        val record = JSONObject().put("id", UUID.randomUUID().toString()).put("status", "active").put("version", 1)
        val fields = module.getJSONObject("fields")
        val references = module.optJSONObject("references") ?: JSONObject()
        for (key in fields.keys()) {
            val type = fields.getString(key)
            val value = call.body.opt(key) ?: throw Failure(422, "Complete the field ${key.replace('_', ' ')}.")
            val text = value.toString()
            when {
                references.has(key) -> if (call.ws().rows(references.getString(key)).none { it.optString("id") == text }) throw Failure(422, "Choose an existing record for $key.")
                type.startsWith("enum:") -> if (text !in type.removePrefix("enum:").split(",")) throw Failure(422, "Choose a listed value for $key.")
                type == "date" -> if (!text.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) throw Failure(422, "Enter $key as YYYY-MM-DD.")
                type == "currency" -> if (!text.matches(Regex("[A-Z]{3}"))) throw Failure(422, "Enter a three-letter currency code.")
                key.endsWith("_minor") -> if (value !is Number || value.toLong() < 1) throw Failure(422, "Enter a positive amount in minor units.")
                text.isBlank() -> throw Failure(422, "Complete the field ${key.replace('_', ' ')}.")
            }
            record.put(key, value)
        }
        record.optString("currency").takeIf { it.isNotEmpty() }?.let { currency ->
            fields.keys().asSequence().filter { it.endsWith("_minor") }.forEach { key ->
                record.put(key.removeSuffix("_minor"), ApiServer.money(record.getLong(key), exponent(currency)))
            }
        }
        call.ws().rows(call.arg(1)).add(0, record)
        record
    }
}
