/*
 * Response body holding a user list; setUsers stores a new filtered list that drops every entry
 * equal to SyncUser.INVALID_USER.
 */
package com.talvalor.ldc.model.response;

import com.talvalor.ldc.model.SyncUser;

import java.util.List;
import java.util.stream.Collectors;

public class SyncUserListResponse
{
  private List<SyncUser> users;

  public List<SyncUser> getUsers()
  {
    return users;
  }

  public void setUsers(List<SyncUser> users)
  {
    this.users = users.stream().filter(user -> !SyncUser.INVALID_USER.equals(user)).collect(Collectors.toList());
  }
}
