/*
 * A task queue defined only by the Executor its work runs on.
 */
package queues

import java.util.concurrent.Executor

class TaskQueue(val executor: Executor)
