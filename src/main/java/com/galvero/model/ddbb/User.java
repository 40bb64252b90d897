/*
 * Holds a user's cloud provider name and cloud id and turns them into a two-key map for storage. A
 * new user starts with an empty id and the provider set to the none value of the cloud provider
 * enum.
 */
package com.galvero.model.ddbb;

import com.google.firebase.database.Exclude;
import com.galvero.data.GlobalEnums;
import com.galvero.model.Entity;

import java.util.HashMap;

public class User implements Entity {
    public String cloudId;
    public String cloudProvider;

    public User() {
        // Default constructor required for calls to DataSnapshot.getValue(User.class)
        cloudId = "";
        cloudProvider = GlobalEnums.CloudProviderType.none.toString();
    }

    @Exclude
    @Override
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("cloudProvider", cloudProvider);
        result.put("cloudId", cloudId);
        return result;
    }

    @Override
    public String toString() {
        return "Cloud provider: " + cloudProvider + " Cloud Id: " + cloudId;
    }
}
