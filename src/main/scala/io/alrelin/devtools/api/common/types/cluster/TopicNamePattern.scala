/*
 * Topic patterns are strings; a * at either end is a wildcard.
 */
package io.alrelin.devtools.api.common.types.cluster

type TopicNamePattern = String
