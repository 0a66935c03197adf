package co.selrania.android.analytics.firebase

/**
 * Checks and corrects event names and parameters against the Firebase Analytics limitations.
 */
internal object FirebaseAnalyticsLimitationsUtil {

    @Throws(IllegalArgumentException::class)
    fun checkEventName(name: String?) {
        requireNotNull(name) { "Event name can not be empty." }
        require(name.length <= 40) { "Event name may not exceed 40 characters." }
        require(!name.contains(regexNonAlphaNumeric)) { "Event name can only contain alphanumeric characters or underscores." }
        require(!name.contains(regexStartNonAlphabetic)) { "Event name must start with alphabetic character." }
        require(!name.contains(regexForbiddenPrefix)) { "Event name may not start with \"firebase_\",\"google\" or \"ga\"." }
    }

    // see checkEventName for rules that should not be broken
    fun correctEventName(name: String?): String? {
        name ?: return null
        val formatChanged = name
            .replace(regexNonAlphaNumeric, "") // replace all non alphanumeric
            .replace(regexStartNonAlphabetic, "") // replace all at beginning till first character
            .replace(regexForbiddenPrefix, "") // replace start with google/ga/firebase
            .take(40)

        // Stripping can expose a new violation, so the result is checked again and corrected
        // recursively. For example, "google_1ab" loses its prefix to become "1ab", fails the start
        // check, and the second pass gives "ab".
        return try {
            checkEventName(formatChanged)
            // A name stripped to nothing still passes the check, so it becomes null here.
            formatChanged.ifBlank { null }
        } catch (exception: IllegalArgumentException) {
            correctEventName(formatChanged)
        }
    }

    private val regexNonAlphaNumeric = Regex("[^a-zA-Z0-9_]")
    private val regexStartNonAlphabetic = Regex("^[^a-zA-Z]+")
    /**
     * The + removes repeated prefixes in one pass, so "ga_ga_x" becomes "x".
     */
    private val regexForbiddenPrefix = Regex("^(firebase_|google_|ga_)+")

    @Throws(IllegalArgumentException::class)
    fun checkParameters(parameters: Map<String, String>?) {
        parameters ?: return

        require(parameters.size <= 25) { "Event can only contain up to 25 custom parameters." }
        for ((key, value) in parameters) {
            require(key.length <= 40) { "Parameter key may not exceed 40 characters." }
            require(!key.contains(regexNonAlphaNumeric)) { "Parameter key can only contain alphanumeric characters or underscores." }
            require(!key.contains(regexStartNonAlphabetic)) { "Parameter key must start with alphabetic character." }
            require(!key.contains(regexForbiddenPrefix)) { "Parameter key may not start with \"firebase_\",\"google\" or \"ga\"." }
            require(value.length <= 100) { "Parameter value may not exceed 100 characters." }
        }
    }

    // see checkParameters for rules that should not be broken
    fun correctParameters(parameters: Map<String, String>?): Map<String, String>? {
        parameters ?: return null
        // Only the first 25 entries in map iteration order are kept. Keys are cut to 40 characters
        // before stripping. Keys that end up equal collapse into one entry, which keeps the later
        // value; keys stripped to nothing are dropped.
        val correctedParams = parameters
            .toList()
            .take(25)
            .toMap()
            .mapKeys { (key) ->
                key
                    .take(40)
                    .replace(regexNonAlphaNumeric, "")
                    .replace(regexStartNonAlphabetic, "")
                    .replace(regexForbiddenPrefix, "")
            }.filterKeys { it.isNotEmpty() }.mapValues { (_, value) ->
                value.take(100)
            }
        return try {
            checkParameters(correctedParams)
            correctedParams.ifEmpty { null }
        } catch (exception: IllegalArgumentException) {
            correctParameters(correctedParams)
        }
    }
}
