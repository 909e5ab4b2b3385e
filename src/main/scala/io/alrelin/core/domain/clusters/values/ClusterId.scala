/*
 * Clusters are identified by plain strings, with no validation here.
 */
package io.alrelin.core.domain.clusters.values

type ClusterId = String
