package co.selrania.android.pnssdk

/** A push message: its data as key/value pairs. */
class PnsMessage(val map: Map<String, String>)
