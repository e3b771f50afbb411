// Replacement for the XML-to-JSON library, which is not served to this build. It really converts:
// Android's XmlPullParser reads the XML; each element becomes a key, repeated siblings become an
// array, a text-only element becomes a string value, attributes become keys too, and the text of
// an element that also has attributes or children goes under "content".
package fr.arnaudguyon.xmltojsonlib

import android.util.Xml
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/**
 * Only Builder(xml).build() and toString() exist; the library's Builder options and toJson() are
 * absent.
 */
class XmlToJson private constructor(private val json: JSONObject) {

    class Builder(private val xml: String) {
        fun build(): XmlToJson {
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(xml))
            val root = JSONObject()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG) {
                    put(root, parser.name, readElement(parser))
                }
            }
            return XmlToJson(root)
        }

        private fun readElement(parser: XmlPullParser): Any {
            val obj = JSONObject()
            for (i in 0 until parser.attributeCount) {
                put(obj, parser.getAttributeName(i), parser.getAttributeValue(i))
            }
            val text = StringBuilder()
            while (true) {
                when (parser.next()) {
                    XmlPullParser.START_TAG -> put(obj, parser.name, readElement(parser))
                    XmlPullParser.TEXT -> text.append(parser.text)
                    XmlPullParser.END_TAG, XmlPullParser.END_DOCUMENT -> break
                }
            }
            val content = text.toString().trim()
            if (obj.length() == 0) return content
            if (content.isNotEmpty()) obj.put("content", content)
            return obj
        }

        private fun put(obj: JSONObject, key: String, value: Any) {
            when (val old = obj.opt(key)) {
                null -> obj.put(key, value)
                is JSONArray -> old.put(value)
                else -> obj.put(key, JSONArray().put(old).put(value))
            }
        }
    }

    override fun toString(): String = json.toString()
}
