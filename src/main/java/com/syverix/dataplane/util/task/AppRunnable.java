package com.syverix.dataplane.util.task;

import com.syverix.dataplane.Shutdownable;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Task abstract class which can be executed in a thread, runnable and callable
 *
 */
public abstract class AppRunnable implements Shutdownable, Serializable, Runnable, Callable
{
    private static final long serialVersionUID = 758182384812341234L;

    @Override
    public final Object call()
    {
        run();
        return null;
    }
}
