package com.syverix.dataplane.indexer.tasks;

import com.syverix.dataplane.Shutdownable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for indexer pseudotasks.  It keeps a count of the pseudotasks currently running;
 * subclasses call shutdownComplete() when they finish their execution.
 */
public abstract class AppGenericTask implements Shutdownable {

	private static final Logger log = LoggerFactory.getLogger(AppGenericTask.class);
	/**
	 * Shared by all subclasses and guarded by the class lock. Each task must call
	 * shutdownComplete() exactly once, or the count drifts.
	 */
	private static Integer pseudotaskCount = 0;
	
	public AppGenericTask()
	{
		synchronized(AppGenericTask.class)
		{
			// The count rises on construction, so a task that is built but never executed stays
			// counted.
			pseudotaskCount++;
			log.debug("Indexer pseudotask created: {} (now {} pseudotasks running)", getClass().getSimpleName(), pseudotaskCount);
		}
	}
	
	// Classes should call this when they finish their execution
	public final void shutdownComplete()
	{
		synchronized(AppGenericTask.class)
		{
			pseudotaskCount--;
			log.debug("Indexer pseudotask terminated: {} (now {} pseudotasks running)", getClass().getSimpleName(), pseudotaskCount);
		}
	}

}
