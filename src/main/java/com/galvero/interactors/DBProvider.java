package com.galvero.interactors;

import com.galvero.managers.DBManager;
import com.galvero.model.Entity;

/**
 * Database access; delete reports completion through the given listener.
 */
public interface DBProvider {
  /**
   * Delete an entity from the database
   */
  void delete(Entity entity, DBManager.OnActionCompleted listener);
}
