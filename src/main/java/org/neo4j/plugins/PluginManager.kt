package org.neo4j.plugins

/**
 * These are neo4j.conf setting names and must match exactly.
 */
const val PROCEDURES_UNRESTRICTED = "dbms.security.procedures.unrestricted"
const val UNMANAGED_EXTENSIONS = "dbms.unmanaged_extension_classes"
