package com.syvoto.ylafc.util;

import java.util.List;

/**
 * Contract for running a list of Runnable tasks and shutting the runner down.
 */
@Deprecated
@ApiMarker
public interface TaskRunner2
{
    void shutdown();
    <T extends Runnable> void runAll(List<T> runnables);
}
