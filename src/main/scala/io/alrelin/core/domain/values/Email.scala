/*
 * Emails are plain strings, compared for group membership and exclusions.
 */
package io.alrelin.core.domain.values

type Email = String
