/*
 * Part of the API server stand-in: analytics, royalty statement imports (parse, match, review,
 * post), the wallet with its top-ups and payment provider events, and withdrawals. The payment
 * provider is a plain stand-in: its events are seeded.
 */
package app.zenbedor.stubs

import app.zenbedor.stubs.ApiServer.Failure
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private const val CSV_HEADER = "recording_reference,store_reference,territory,units,gross,deductions,net"

fun ApiServer.Call.range(days: Long = 29): Pair<String, String> {
    val to = query["to"]?.takeIf { it.isNotEmpty() } ?: LocalDate.now(ZoneOffset.UTC).toString()
    val from = query["from"]?.takeIf { it.isNotEmpty() } ?: runCatching { LocalDate.parse(to).minusDays(days).toString() }.getOrDefault(to)
    if (runCatching { LocalDate.parse(from); LocalDate.parse(to) }.isFailure || from > to) throw Failure(422, "Enter a date range as YYYY-MM-DD.")
    return from to to
}

fun ApiServer.ledgerRoutes() {
    route("GET", "analytics/report") { call ->
        val (from, to) = call.range()
        val releases = call.ws().rows("music-release").filter { it.optString("release_date") in from..to }
        val reviewed = call.ws().rows("royalty-statements").filter { it.optString("status") in listOf("approved", "posted") && it.optString("period_end", "0") >= from && it.optString("period_start", "9") <= to }
        JSONObject().put("from", from).put("to", to).put("basis", "Releases dated and statements reviewed from $from through $to (UTC).")
            .put("youtube_earnings_available", call.ws().settings.has("youtube_daily"))
            .put("releases", JSONArray(releases.groupBy { it.getString("status") }.map { (status, list) -> JSONObject().put("status", status).put("total", list.size) }))
            .put("reviewed_statement_totals", JSONArray(reviewed.groupBy { it.getString("currency") }.map { (currency, list) ->
                JSONObject().put("currency", currency).put("net", list.flatMap { it.getJSONArray("rows").objects() }.sumOf { BigDecimal(it.getString("net")) }.setScale(exponent(currency)).toPlainString())
            }))
    }
    route("GET", "analytics/youtube") { call ->
        // A stand-in for YouTube's reporting: seeded daily estimates, final up to yesterday.
        val (from, to) = call.range()
        if (to >= LocalDate.now(ZoneOffset.UTC).toString()) throw Failure(422, "YouTube estimates end yesterday (UTC).")
        val days = call.ws().settings.optJSONArray("youtube_daily").objects().filter { it.getString("date") in from..to }
        JSONObject().put("currency", "USD").put("estimated_revenue", if (days.isEmpty()) JSONObject.NULL else ApiServer.money(days.sumOf { it.getLong("revenue_minor") }, 2))
    }
    statementRoutes()
    walletRoutes()
}

private fun ApiServer.statementRoutes() {
    fun refresh(row: JSONObject) {
        val rows = row.getJSONArray("rows").objects()
        row.put("status", if (rows.any { it.getString("state") == "unmatched" }) "needs_resolution" else "ready_for_approval")
    }
    route("POST", "royalty-statements/imports") { call ->
        if (!call.permitted("manage_statements")) throw Failure(403, "You may not import statements.")
        val body = call.body
        val currency = body.optString("currency")
        if (body.optString("source").isBlank() || body.optString("reference").isBlank() || !currency.matches(Regex("[A-Z]{3}"))) throw Failure(422, "Enter the source, reference and currency.")
        val start = runCatching { LocalDate.parse(body.optString("period_start")) }.getOrNull()
        val end = runCatching { LocalDate.parse(body.optString("period_end")) }.getOrNull()
        if (start == null || end == null || end.isBefore(start)) throw Failure(422, "Enter the statement period as YYYY-MM-DD.")
        val lines = body.optString("csv").lines().filter { it.isNotBlank() }
        if (lines.firstOrNull()?.trim() != CSV_HEADER) throw Failure(422, "The CSV must start with the header $CSV_HEADER.")
        val releases = call.ws().rows("music-release").filter { it.optString("status") in listOf("approved", "live") }
        val exponent = exponent(currency)
        val rows = lines.drop(1).mapIndexed { index, line ->
            val cells = line.split(",").map { it.trim() }
            val number = index + 2
            val amounts = cells.drop(4).map { it.toBigDecimalOrNull() }
            if (cells.size != 7 || cells[3].toLongOrNull() == null || amounts.any { it == null }) throw Failure(422, "Row $number needs seven columns with numeric units and amounts.")
            if ((amounts[0]!! - amounts[1]!!).compareTo(amounts[2]!!) != 0) throw Failure(422, "Row $number: net must equal gross minus deductions.")
            if (amounts.any { it!!.stripTrailingZeros().scale() > exponent }) throw Failure(422, "Row $number: $currency amounts take at most $exponent decimals.")
            val release = releases.firstOrNull { it.optString("recording_reference") == cells[0] }
            JSONObject().put("source_row_number", number).put("recording_reference", cells[0]).put("store_reference", cells[1])
                .put("territory", cells[2]).put("units", cells[3].toLong()).put("net", amounts[2]!!.setScale(exponent).toPlainString())
                .put("state", if (release == null) "unmatched" else "matched").put("release_id", release?.getString("id") ?: JSONObject.NULL)
        }
        if (rows.isEmpty()) throw Failure(422, "The CSV has no rows.")
        val row = JSONObject().put("id", UUID.randomUUID().toString()).put("name", "${body.getString("source")} ${body.getString("reference")}")
            .put("currency", currency).put("period_start", "$start").put("period_end", "$end").put("revision", 1).put("version", 1)
            .put("rows", JSONArray(rows)).put("review_note", JSONObject.NULL).put("posted_at", JSONObject.NULL)
        refresh(row)
        call.ws().rows("royalty-statements").add(0, row)
        row
    }
    route("GET", "royalty-statements/imports/$ID") { call ->
        val row = JSONObject(call.record("royalty-statements").toString())
        val after = call.query["after"]?.toIntOrNull() ?: 0
        val rows = row.optJSONArray("rows").objects().filter { it.getInt("source_row_number") > after }
        row.put("rows", JSONArray(rows.take(10))).put("next_row", if (rows.size > 10) rows[9].getInt("source_row_number") else 0)
            .put("can_review", call.permitted("review_statements"))
    }
    route("GET", "royalty-statements/releases") { call ->
        page(call.ws().rows("music-release").filter { it.optString("status") in listOf("approved", "live") }, call.query)
    }
    route("POST", "royalty-statements/imports/$ID/(match|review|post)") { call ->
        val row = call.versioned(call.record("royalty-statements"))
        val status = row.getString("status")
        when (call.arg(2)) {
            "match" -> {
                if (status !in listOf("needs_resolution", "ready_for_approval")) throw Failure(409, "This statement is closed.")
                val release = call.release(call.body.optString("release_id"))
                val line = row.getJSONArray("rows").objects().firstOrNull { it.getInt("source_row_number") == call.body.optInt("row") } ?: throw Failure(404, "Row not found.")
                line.put("state", "matched").put("release_id", release.getString("id"))
                refresh(row)
            }
            "review" -> {
                if (!call.permitted("review_statements")) throw Failure(403, "You may not review statements.")
                val decision = call.body.optString("decision")
                if (decision == "approved" && status != "ready_for_approval") throw Failure(409, "Match every row before approving.")
                if (decision !in listOf("approved", "rejected") || call.body.optString("note").isBlank()) throw Failure(422, "Choose a decision and write a note.")
                row.put("status", decision).put("review_note", call.body.getString("note"))
            }
            else -> {
                if (status != "approved" || !call.body.optBoolean("confirmed")) throw Failure(409, "Only a confirmed, approved statement can be posted.")
                val lines = row.getJSONArray("rows").objects()
                val exponent = exponent(row.getString("currency"))
                val byRelease = lines.groupBy { it.getString("release_id") }.mapValues { (_, list) -> list.sumOf { BigDecimal(it.getString("net")) } }
                row.put("status", "posted").put("posted_at", now()).put("total_minor", lines.sumOf { BigDecimal(it.getString("net")) }.movePointRight(exponent).toLong())
                    .put("allocations", JSONArray(byRelease.map { (release, net) ->
                        JSONObject().put("release_id", release).put("currency", row.getString("currency")).put("amount_minor", net.movePointRight(exponent).toLong())
                    }))
            }
        }
        row.put("version", row.getInt("version") + 1)
    }
}

private fun ApiServer.walletRoutes() {
    fun wallet(call: ApiServer.Call) = call.ws().rows("wallet").onEach { it.put("amount", ApiServer.money(it.getLong("amount_minor"), 2)) }
    route("GET", "wallet/records") { call ->
        page(wallet(call), call.query).put("can_review_provider_events", call.permitted("review_payments"))
    }
    route("GET", "wallet/topups") { call -> JSONObject().put("data", JSONArray(call.ws().settings.optJSONArray("topups").objects())) }
    route("POST", "wallet/topups/$ID/check") { call ->
        // Asks the payment provider stand-in: a captured payment for the order credits the wallet once.
        val order = call.ws().settings.optJSONArray("topups").objects().firstOrNull { it.getString("id") == call.arg(1) } ?: throw Failure(404, "Top-up not found.")
        val captured = call.ws().settings.optJSONArray("provider_events").objects().any { it.optString("topup_id") == order.getString("id") && it.getString("event_type") == "payment.captured" }
        if (order.getString("status") == "pending" && captured) {
            order.put("status", "credited")
            val balance = wallet(call).first { it.getString("source") == "wallet" }
            balance.put("amount_minor", balance.getLong("amount_minor") + BigDecimal(order.getString("amount")).movePointRight(2).toLong())
        }
        order
    }
    route("GET", "wallet/provider-events") { call ->
        if (!call.permitted("review_payments")) throw Failure(403, "You may not review payment events.")
        val events = call.ws().settings.optJSONArray("provider_events").objects()
        val start = call.query["before"]?.let { before -> events.indexOfFirst { it.getString("id") == before } + 1 } ?: 0
        val shown = events.drop(start).take(10)
        JSONObject().put("data", JSONArray(shown)).put("next_cursor", if (events.size > start + 10) shown.last().getString("id") else JSONObject.NULL)
    }
    route("GET", "withdrawals/requests") { call -> page(call.ws().rows("withdrawals"), call.query) }
    route("GET", "withdrawals/options") { call ->
        JSONObject().put("sources", JSONArray(wallet(call).filter { it.getLong("amount_minor") > 0 }.map {
            JSONObject().put("source", it.getString("source")).put("currency", it.getString("currency")).put("available", it.getString("amount")).put("minimum_minor", it.getLong("minimum_minor"))
        })).put("destinations", JSONArray(call.ws().settings.optJSONArray("payout_destinations").objects().filter { !it.isNull("verified_at") }))
    }
    route("POST", "withdrawals/requests") { call ->
        val balance = wallet(call).firstOrNull { it.getString("source") == call.body.optString("source") && it.getString("currency") == call.body.optString("currency") }
            ?: throw Failure(422, "Choose a balance.")
        call.ws().settings.optJSONArray("payout_destinations").objects().firstOrNull { it.getString("id") == call.body.optString("destination_id") && !it.isNull("verified_at") }
            ?: throw Failure(422, "Choose a verified destination.")
        val amount = call.body.optLong("amount_minor")
        if (amount < balance.getLong("minimum_minor")) throw Failure(422, "The amount is below the minimum.")
        if (amount > balance.getLong("amount_minor")) throw Failure(422, "The amount is more than the available balance.")
        balance.put("amount_minor", balance.getLong("amount_minor") - amount)
        JSONObject().put("id", UUID.randomUUID().toString()).put("source", balance.getString("source")).put("currency", balance.getString("currency"))
            .put("amount_minor", amount).put("amount", ApiServer.money(amount, 2)).put("status", "reserved").put("version", 1)
            .put("destination_id", call.body.getString("destination_id")).also { call.ws().rows("withdrawals").add(0, it) }
    }
    route("POST", "withdrawals/requests/$ID/cancel") { call ->
        val row = call.versioned(call.record("withdrawals"))
        if (row.getString("status") != "reserved") throw Failure(409, "Only a reserved request can be cancelled.")
        val balance = wallet(call).first { it.getString("source") == row.getString("source") }
        balance.put("amount_minor", balance.getLong("amount_minor") + row.getLong("amount_minor"))
        row.bump("cancelled")
    }
}
