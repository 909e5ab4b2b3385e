/*
 * Organisations are plain Ints; stored policies are kept apart per organisation.
 */
package io.alrelin.core.domain.organization

type OrganizationId = Int
