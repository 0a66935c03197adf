/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.briterio.base.model.model

class MusicPlaylistExternalSyntheticBackport0
