// Stand-in for com.google.firebase.database.Exclude of firebase-database, which no registry serves:
// marks a field or getter that DataSnapshot.getValue(Class) leaves out of a model class's properties.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
