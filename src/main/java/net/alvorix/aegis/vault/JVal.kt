package net.alvorix.aegis.vault

/** A decoded JSON document tree. */
sealed class JVal {
    object JNull : JVal()
    class JBool(val value: Boolean) : JVal()
    class JInt(val value: Long) : JVal()

    /** The raw numeric literal. */
    class JReal(val raw: String) : JVal()
    class JStr(val value: String) : JVal()
    class JArr(val items: List<JVal>) : JVal()

    /** LinkedHashMap preserves document order. */
    class JObj(val map: LinkedHashMap<String, JVal>) : JVal()
}
