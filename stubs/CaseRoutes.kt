/*
 * Part of the API server stand-in: reviewed-case requests. A module whose definition has
 * reviewed_case gets a form, a release choice, requests checked against the form, a history of
 * reviewed steps, and (by the module's settings) a video master download or a recovery estimate.
 */
package app.zenbedor.stubs

import app.zenbedor.stubs.ApiServer.Failure
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private const val SLUG = "([a-z][a-z-]*)"

private val ACTIONS = mapOf(
    "withdraw" to JSONObject().put("label", "Withdraw request").put("to", "withdrawn").put("fields", JSONObject().put("reason", JSONArray().put("Reason").put("text"))),
    "approve" to JSONObject().put("label", "Approve request").put("to", "approved").put("fields", JSONObject().put("note", JSONArray().put("Review note").put("text"))),
    "reject" to JSONObject().put("label", "Reject request").put("to", "rejected").put("fields", JSONObject().put("note", JSONArray().put("Review note").put("text"))
        .put("checked", JSONArray().put("I checked the submitted evidence").put("bool"))),
)

/** Checks one value against its form type; returns what is stored, or throws with the field's label. */
private fun ApiServer.checked(label: String, type: String, value: Any?): Any {
    val text = value?.toString()?.trim().orEmpty()
    fun fail(): Nothing = throw Failure(422, "Check the field \"$label\".")
    return when (type) {
        "bool" -> if (value == true) true else fail()
        "basis" -> (value as? Number)?.toLong()?.takeIf { it in 1..10_000 } ?: fail()
        "money" -> (value as? Number)?.toLong()?.takeIf { it >= 1 } ?: fail()
        "decimal" -> text.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }?.toPlainString() ?: fail()
        "date" -> text.takeIf { runCatching { java.time.LocalDate.parse(it) }.isSuccess } ?: fail()
        "video-file" -> assets[text]?.takeIf { it.kind == "video" }?.id ?: fail()
        else -> text.ifEmpty { fail() }
    }
}

private fun ApiServer.caseModule(slug: String, modules: List<JSONObject>) =
    modules.firstOrNull { it.getString("slug") == slug && it.optBoolean("reviewed_case") } ?: throw Failure(404, "Not found.")

fun ApiServer.caseRoutes(modules: List<JSONObject>) {
    route("GET", "$SLUG/form") { call -> caseModule(call.arg(1), modules).getJSONObject("form") }
    route("GET", "$SLUG/releases") { call -> caseModule(call.arg(1), modules); page(call.approvedReleases(), call.query) }
    route("POST", "$SLUG/requests") { call ->
        val module = caseModule(call.arg(1), modules)
        val release = call.release(call.body.optString("release_id"))
        val fields = module.getJSONObject("form").getJSONObject("fields")
        val values = JSONArray()
        val stored = JSONObject()
        for (key in fields.keys()) {
            val (label, type) = fields.getJSONArray(key).let { it.getString(0) to it.getString(1) }
            stored.put(key, checked(label, type, call.body.opt(key)))
            if (type != "bool" && type != "video-file") values.put(JSONObject().put("label", label).put("value", stored.get(key).toString()))
        }
        val row = JSONObject().put("id", UUID.randomUUID().toString()).put("name", release.optString("title")).put("status", "submitted")
            .put("version", 1).put("values", stored).put("data", values).put("requester_id", call.me())
            .put("history", JSONArray().put(JSONObject().put("status", "submitted").put("created_at", now()).put("fields", JSONArray())))
        call.ws().rows(call.arg(1)).add(0, row)
        row
    }
    route("GET", "$SLUG/records/$ID") { call ->
        val module = caseModule(call.arg(1), modules)
        val row = JSONObject(call.record(call.arg(1), 2).toString())
        val open = row.getString("status") == "submitted"
        row.put("actions", JSONArray(listOfNotNull(
            "withdraw".takeIf { open && row.getString("requester_id") == call.me() },
            "approve".takeIf { open && call.permitted("review_cases") }, "reject".takeIf { open && call.permitted("review_cases") },
        ).map { JSONObject(ACTIONS.getValue(it).toString()).put("id", it) }))
        row.optJSONObject("values")?.optString("video_id")?.takeIf { it.isNotEmpty() }?.let { video ->
            row.put("master", assets.getValue(video).describe().put("route", "/api/v1/${call.arg(1)}/records/${call.arg(2)}/master"))
            row.put("partner", if (row.getString("status") == "approved") module.optString("partner") else JSONObject.NULL)
        }
        if (module.optBoolean("recovery")) row.put("preview_path", "/api/v1/${call.arg(1)}/records/${call.arg(2)}/preview")
        row.remove("values")
        row
    }
    route("GET", "$SLUG/records/$ID/master") { call ->
        assets[call.record(call.arg(1), 2).optJSONObject("values")?.optString("video_id")] ?: throw Failure(404, "This request has no video master.")
    }
    route("POST", "$SLUG/records/$ID/preview") { call ->
        // The advance is recovered from royalties at the request's rate, never past the cap of
        // advance x cap multiple.
        val values = call.record(call.arg(1), 2).getJSONObject("values")
        fun amount(key: String) = call.body.optString(key).trim().toBigDecimalOrNull()?.takeIf { it.signum() >= 0 && it.stripTrailingZeros().scale() <= 2 } ?: throw Failure(422, "Enter amounts such as 1250.00.")
        val payable = amount("payable")
        val recovered = amount("recovered")
        val cap = BigDecimal.valueOf(values.getLong("advance_minor"), 2).multiply(BigDecimal(values.getString("cap_multiple")))
        val remaining = (cap - recovered).max(BigDecimal.ZERO)
        val recovery = payable.multiply(BigDecimal.valueOf(values.getLong("recoup_basis"), 4)).min(remaining).setScale(2, RoundingMode.DOWN)
        JSONObject().put("currency", "USD").put("recovery", recovery.toPlainString()).put("payable_after", (payable - recovery).setScale(2).toPlainString())
            .put("remaining_cap", (remaining - recovery).setScale(2, RoundingMode.DOWN).toPlainString())
    }
    route("POST", "$SLUG/records/$ID/(withdraw|approve|reject)") { call ->
        val row = call.versioned(call.record(call.arg(1), 2))
        if (row.getString("status") != "submitted") throw Failure(409, "This request is closed.")
        val allowed = if (call.arg(3) == "withdraw") row.getString("requester_id") == call.me() else call.permitted("review_cases")
        if (!allowed) throw Failure(403, "You can't do that to this request.")
        val action = ACTIONS.getValue(call.arg(3))
        val fields = action.getJSONObject("fields")
        val entered = JSONArray()
        for (key in fields.keys()) {
            val (label, type) = fields.getJSONArray(key).let { it.getString(0) to it.getString(1) }
            val value = checked(label, type, call.body.opt(key))
            if (type != "bool") entered.put(JSONObject().put("label", label).put("value", value.toString()))
        }
        row.getJSONArray("history").put(JSONObject().put("status", action.getString("to")).put("created_at", now()).put("fields", entered))
        row.bump(action.getString("to"))
    }
}
