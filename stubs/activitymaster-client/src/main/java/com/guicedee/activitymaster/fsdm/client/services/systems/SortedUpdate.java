// Stand-in for ActivityMaster's SortedUpdate: the order of an ISystemUpdate; force runs it at every start.
package com.guicedee.activitymaster.fsdm.client.services.systems;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SortedUpdate {
	int sortOrder();

	int taskCount();

	boolean force() default false;
}
