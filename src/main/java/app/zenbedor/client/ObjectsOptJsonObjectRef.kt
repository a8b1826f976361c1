/*
 * Binds a JSONArray into a one-argument function from an index to the JSONObject there, or null
 * when optJSONObject finds no object at that index.
 */
package app.zenbedor.client

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONArray
import org.json.JSONObject

private class ObjectsOptJsonObjectRef(p: JSONArray) :
    FunctionReferenceImpl(1, p, JSONArray::class.java, "optJSONObject", "optJSONObject(I)Lorg/json/JSONObject;", 0),
    Function1<Int, Any?> {
    override fun invoke(p0: Int): JSONObject? {
        return (this.receiver as JSONArray).optJSONObject(p0)
    }
}
