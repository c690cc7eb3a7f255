package com.syvoto.ylafc.util;

import java.util.List;

/**
 * Contract for starting a runner and running a list of Runnable tasks.
 */
@Deprecated
@ApiMarker
public interface TaskRunner2
{
    void start();
    <T extends Runnable> void runAll(List<T> runnables);
}
