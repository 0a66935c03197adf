package com.briterio.edition.model.database.entity

/** An edition's outside links by name ("website", "tickets", ...). */
class EditionLinks : HashMap<String, String>()
