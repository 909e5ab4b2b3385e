/*
 * Groups are identified by string ids, which policy scopes exclude by.
 */
package io.alrelin.admin.api.common.dtos

type GroupId = String

final case class Group(id: GroupId, name: String)
