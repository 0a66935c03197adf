package com.briterio.base.navigation

import android.content.Context
import android.net.Uri
import co.selrania.android.application.prefs.SharedPrefsProperty
import com.briterio.base.model.api.Api
import com.google.gson.reflect.TypeToken

/**
 * A storage for template variables that can be used afterwards to substitute some placeholders in URIs.
 *
 * The template variables are always enclosed between double brackets.
 * Example: {{TEST_VAR}}
 *
 * This component is only to be used for storing global template variables that have app-wide scope.
 */
class TemplateStorage private constructor(context: Context) {

    private var _templateVariablesStorage: String?
            by SharedPrefsProperty(null, "TemplateStorage", context)

    private var templateVariables: MutableMap<String, String?> = mutableMapOf()

    init {
        val type = object : TypeToken<Map<String, String?>>() {}.type
        // With no saved JSON, the map starts empty.
        templateVariables = _templateVariablesStorage?.let {
            Api.gson.fromJson<Map<String, String?>>(it, type)
        }?.toMutableMap() ?: mutableMapOf()
    }

    private fun writeToStorage() {
        _templateVariablesStorage = Api.gson.toJson(templateVariables)
    }

    fun addTemplateVariable(key: String, value: String?) {
        templateVariables[key] = value
        // The whole map is rewritten as JSON on every change.
        writeToStorage()
    }

    /**
     * Keeps the key with a null value, so its placeholder is still replaced, by an empty string.
     */
    fun removeTemplateVariable(key: String) = addTemplateVariable(key, null)

    fun updateUri(uri: Uri) = updateUri(uri.toString())

    fun updateUri(uri: String?): Uri {
        var newUri = uri ?: ""
        templateVariables.forEach { entry ->
            newUri = newUri.replace("{{${entry.key}}}", entry.value ?: "")
        }
        return Uri.parse(newUri)
    }

    companion object {

        private var _storage: TemplateStorage? = null

        /**
         * Get the shared instance for this component
         */
        fun sharedInstance(context: Context): TemplateStorage {
            // Only the first context passed is used to build the instance.
            if (_storage == null) {
                _storage = TemplateStorage(context)
            }
            return _storage!!
        }

    }
}
