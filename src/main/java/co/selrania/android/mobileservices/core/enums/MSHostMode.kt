/*
 * MSCore sets GOOGLE_SERVICES when Firebase is present and leaves the mode null otherwise.
 */
package co.selrania.android.mobileservices.core.enums

/** The mobile services that host the app's maps, pushes and crash logging. */
enum class MSHostMode {
    GOOGLE_SERVICES
}
